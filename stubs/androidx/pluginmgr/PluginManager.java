package androidx.pluginmgr;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.pluginmgr.environment.PlugInfo;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * Stand-in for the plug-in host that runs an APK's activities without installing it. This one
 * reads the APK's first activity where the package manager can parse the archive, and starts an
 * activity by its class name with the caller's intent.
 */
public class PluginManager {

    private static PluginManager singleton;

    private final Application application;

    private PluginManager(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        singleton = new PluginManager(application);
    }

    public static PluginManager getSingleton() {
        return singleton;
    }

    public Collection<PlugInfo> loadPlugin(File apkFile) {
        ResolveInfo mainActivity = null;
        PackageInfo info = application.getPackageManager()
                .getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (info != null && info.activities != null && info.activities.length > 0) {
            mainActivity = new ResolveInfo();
            mainActivity.activityInfo = info.activities[0];
        }
        return Collections.singletonList(new PlugInfo(mainActivity));
    }

    public void startActivity(Context context, PlugInfo plugInfo, String activityName, Intent intent) {
        intent.setClassName(context, activityName);
        context.startActivity(intent);
    }
}
