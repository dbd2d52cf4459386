package androidx.pluginmgr.environment;

import android.content.pm.ResolveInfo;

/**
 * Stand-in for the plug-in host's information on a loaded APK.
 */
public class PlugInfo {

    private final ResolveInfo mainActivity;

    public PlugInfo(ResolveInfo mainActivity) {
        this.mainActivity = mainActivity;
    }

    public ResolveInfo getMainActivity() {
        return mainActivity;
    }
}
