/*
 * Base Activity for the IPU mobile shell. onCreate builds the helper objects once, lets the
 * subclass supply the content view and current web view, styles that web view, runs a license
 * check and then reports app start. Each lifecycle callback calls the Android super method first
 * and then forwards to the ActivityOverload, routing any exception to the subclass's error
 * handler. Key and Home-key events go to the KeyListenerEvent, and results from started activities
 * go back to the plugin that launched them. Resources and class loading switch to a dynamic plugin
 * package when one is set.
 */
package com.ai.ipu.mobile.frame.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.count.IpuCount;
import com.ai.ipu.mobile.app.ApplicationManager;
import com.ai.ipu.mobile.frame.IActivityOverload;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.IIpuMobileClient;
import com.ai.ipu.mobile.frame.IWebviewSetting;
import com.ai.ipu.mobile.frame.IpuBasicApplication;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.frame.event.IKeyListenerEvent;
import com.ai.ipu.mobile.frame.event.impl.KeyListenerEvent;
import com.ai.ipu.mobile.frame.impl.ActivityOverload;
import com.ai.ipu.mobile.frame.impl.IpuMobileClient;
import com.ai.ipu.mobile.frame.impl.WebviewSetting;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.frame.plugin.PluginManager;
import com.ai.ipu.mobile.frame.webview.IpuWebView;
import com.ai.ipu.mobile.ui.view.FlipperLayout;
import com.ai.ipu.mobile.util.IpuMobileLog;
import com.ryg.dynamicload.internal.DLPluginPackage;
import com.wade.mobile.util.CpuArchitecture;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * IPU移动系统 主Activity
 */

public abstract class IpuMobileActivity extends Activity implements IIpuMobile {

    protected final String TAG = getClass().getSimpleName();

    /**
     * IPU移动系统全局应用
     */
    protected IpuBasicApplication ipuBasicApplication;

    /**
     * 主布局
     */
    protected ViewGroup mainLayout;

    /**
     * 重载管理
     */
    protected IActivityOverload activityOverload;

    /**
     * Webview基本设置管理
     */
    protected IWebviewSetting webviewSetting;

    /**
     * IPU Client Api 管理
     */
    protected IIpuMobileClient ipuMobileClient;

    /**
     * 按键监听
     */
    protected IKeyListenerEvent keyListenerEvent;

    /**
     * 插件管理
     */
    protected PluginManager pluginManager;

    /**
     * 插件回调
     */
    protected Plugin pluginCallback;

    /**
     * Guards initialize and window styling so they run once per instance, whichever of onCreate or
     * onSuperCreate comes first.
     */
    private boolean isFirst = true;

    /**
     * Never assigned in this class; subclasses set it, and isKeepRunning reports it.
     */
    protected boolean isKeepRunning;

    /**
     * 插件包
     */
    protected DLPluginPackage dlPluginPackage;

    /**
     * Order matters here. initialize must run before settingWindowStyle and createContentView,
     * because settingWindowStyle uses the ipuMobileClient that initialize creates. Window styling
     * is applied before the content view is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化相关
        if (isFirst) {
            initialize();
            settingWindowStyle(getWindow());
            isFirst = false;
        }
        // 获取加载的主视图,并且设置webViewStyle
        // 加载主视图前要设置activity的一些属性
        mainLayout = createContentView();
        // Calls super.setContentView directly, so any setContentView override in a subclass is
        // bypassed.
        super.setContentView(mainLayout);
        // 设置WebView基本设置
        setWebViewStyle(getCurrentWebView());
        // licence校验
        verify();
        // 执行 activityOverload onCreate 事件
        try {
            // This point is reached only after verify has returned, because a failed check ends
            // the process before the overload's onCreate runs.
            activityOverload.onCreate();
        } catch (Exception e) {
            error(e);
        }

        IpuCount.init(getApplication());

        // Start statistics are sent at most while the flag is false. The flag is set after both
        // success and failure, so later activity creations skip this block.
        if (!ApplicationManager.hasSendStartInfo) {
            try {
                IpuCount.sendDevice("startAppInfo");
                IpuCount.sendOper("start", "启动应用", 1, null);
            } catch (Exception e) {
                try {
                    // On failure, the start operation is reported with status 0 and the exception
                    // instead of status 1.
                    IpuCount.sendOper("start", "启动应用", 0, e);
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
            ApplicationManager.hasSendStartInfo = true;
        }
    }

    /**
     * Alternative to onCreate for subclasses that need only the base setup. It skips the content
     * view, web view styling, the license check, the overload's onCreate and the start statistics.
     */
    protected void onSuperCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFirst) {
            initialize();
            settingWindowStyle(getWindow());
            isFirst = false;
        }
    }

    /**
     * 基本初始化
     */
    protected void initialize() {
        // The application is used only when it is an IpuBasicApplication. In that case it is told
        // this activity is current and its plugin manager is shared; otherwise a PluginManager is
        // created for this activity.
        if (getApplication() instanceof IpuBasicApplication) {
            ipuBasicApplication = (IpuBasicApplication) getApplication();
            ipuBasicApplication.setCurrentIpuMobile(this);
        }

        try {
            if (this.getIpuBasicApplication() != null) {
                this.pluginManager = getIpuBasicApplication().getPluginManager();
            } else {
                this.pluginManager = new PluginManager(this);
            }
        } catch (Exception e) {
            error(e);
        }

        // Each helper is built around this activity and must exist before any lifecycle
        // forwarding, key handling or window styling, since those call it without null checks.
        activityOverload = new ActivityOverload(this);
        webviewSetting = new WebviewSetting(this);
        ipuMobileClient = new IpuMobileClient(this);
        keyListenerEvent = new KeyListenerEvent(this);
    }

    /**
     * 设置当前activity的样式 ,包括全屏和颜色
     */
    protected void settingWindowStyle(Window window) {
        ipuMobileClient.settingWindowStyle(window);
    }

    /**
     * 设置WebViewStyle
     *
     * @param webView WebView
     */
    protected void setWebViewStyle(WebView webView) {
        // A subclass with no current web view simply skips styling.
        if (webView != null) {
            webviewSetting.setWebViewStyle(webView);
        }
    }

    /**
     * 子类需要实现自己的setContentView(xxx)方法
     */
    protected abstract ViewGroup createContentView();

    /**
     * 当前显示的webview
     *
     * @return
     */
    public abstract IpuWebView getCurrentWebView();

    /**
     * webview层
     *
     * @return
     */
    public abstract FlipperLayout getFlipperLayout();

    /**
     * 异常处理
     *
     * @param e 异常
     */
    protected abstract void error(Exception e);

    /**
     * 当前Activity
     */
    public Activity getActivity() {
        return this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ViewGroup getMainLayout() {
        return this.mainLayout;
    }

    public IIpuMobileClient getIpuMobileClient() {
        return this.ipuMobileClient;
    }

    public IKeyListenerEvent getKeyListenerEvent() {
        return this.keyListenerEvent;
    }

    /**
     * 跳转的Activity返回需要执行回调方法则将插件对象回传
     *
     * @param plugin                      插件对象
     * @param intent
     * @param requestCode
     */
    public void startActivityForResult(Plugin plugin, Intent intent, int requestCode) {
        // Stores the plugin so onActivityResult can hand it the result. Only one plugin is kept,
        // so a second call before the result arrives replaces the first.
        this.pluginCallback = plugin;
        super.startActivityForResult(intent, requestCode);
    }

    public boolean isKeepRunning() {
        return this.isKeepRunning;
    }

    public IpuBasicApplication getIpuBasicApplication() {
        return ipuBasicApplication;
    }

    public IWebviewSetting getWebviewSetting() {
        return webviewSetting;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Delivery happens once. The plugin is given this activity as its current IIpuMobile,
        // receives the result, and the field is cleared so a later unrelated result is not routed
        // to it.
        if (this.pluginCallback != null) {
            // 设置为当前主activity
            if (this.getIpuBasicApplication() != null) {
                this.getIpuBasicApplication().setCurrentIpuMobile(this);
                this.pluginCallback.setIpuMobile(this.getIpuBasicApplication().getCurrentIpuMobile());
            }
            this.pluginCallback.onActivityResult(requestCode, resultCode, intent);
            this.pluginCallback = null;
        }
    }

    /**************************************************
     * 键盘监听介绍： 优先级，先执行 子类的键盘重载方法 父类的键盘监听方法 如果子类和父类返回true 则消费事件 其他子类返回true
     * ，父类返回false则执行父类事件 子类返回false，父类返回true则执行子类事件 子类和父类都返回false 则都执行
     */

    /**
     * 监听键盘
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否存在重载事件
        boolean handled = false;
        try {
            // The overload is asked first. If it returns true, both the default handling and the
            // KeyListenerEvent notification are skipped.
            handled = activityOverload.onKeyDown(keyCode, event);
        } catch (Exception e) {
            error(e);
        }
        if (handled) {
            return handled;
        }
        // When the listener marks back or menu as overloaded, the default Activity handling is
        // skipped and the key is reported as handled.
        if (KeyEvent.KEYCODE_BACK == keyCode && keyListenerEvent.getOverloadFlag(IKeyListenerEvent.Action.back)) {
            handled = true;
        } else if (KeyEvent.KEYCODE_MENU == keyCode && keyListenerEvent.getOverloadFlag(IKeyListenerEvent.Action.menu)) {
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        // Reached whether or not the default ran, so the listener hears every back and menu press
        // the overload did not consume.
        onKeyListener(keyCode, event);
        return handled;
    }

    private void onKeyListener(int keyCode, KeyEvent event) {
        // Only the first down event of a held back key notifies, so auto-repeat does not fire
        // several back actions. Menu has no such filter. Both cases require a current web view.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            if (getCurrentWebView() != null) {
                keyListenerEvent.back();
            }
        } else if (KeyEvent.KEYCODE_MENU == keyCode) {
            if (getCurrentWebView() != null) {
                keyListenerEvent.menu();
            }
        }
    }

    /**
     * Detects a Home press through the close-system-dialogs broadcast whose reason extra equals
     * "homekey"; other reasons are ignored.
     */
    class HomeKeyReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_ASSIST = "assist";
        final String SYSTEM_DIALOG_REASON_LOCK = "lock";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (null != reason && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    // 短按Home键
                    if (getCurrentWebView() != null) {
                        keyListenerEvent.home();
                    }
                }
            }
        }
    }

    private HomeKeyReceiver homeKeyReceiver;

    /**
     * The receiver object is reused if it still exists. It is registered on every onResume.
     */
    private void registerHomeKeyReceiver() {
        if (null == homeKeyReceiver) {
            homeKeyReceiver = new HomeKeyReceiver();
        }

        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeFilter);
    }

    private void unregisterHomeKeyReceiver() {
        // Clearing the field makes the onDestroy call that follows onPause a no-op, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        if (null != homeKeyReceiver) {
            unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The super call comes first, so the overload's onBackPressed runs after the default back
        // behaviour has started.
        super.onBackPressed();
        try {
            activityOverload.onBackPressed();
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            activityOverload.onStart();
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            activityOverload.onResume();
        } catch (Exception e) {
            error(e);
        }

        // Pairs with the unregister in onPause, so the Home receiver is active only while the
        // activity is resumed.
        registerHomeKeyReceiver();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            activityOverload.onRestart();
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            activityOverload.onPause();
        } catch (Exception e) {
            error(e);
        }

        unregisterHomeKeyReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            activityOverload.onStop();
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            activityOverload.onDestroy();
        } catch (Exception e) {
            error(e);
        }

        unregisterHomeKeyReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unlike the lifecycle forwards, exceptions from the overload are not caught here. Its
        // result is ignored and the super value is returned.
        activityOverload.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        activityOverload.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /********************************动态化加载－start********************************/
    public AssetManager getAssets() {
        // When a dynamic plugin package is attached, assets, resources and the class loader all
        // come from it; otherwise the Activity defaults are used.
        return dlPluginPackage == null ? super.getAssets() : dlPluginPackage.assetManager;
    }

    public Resources getResources() {
        return dlPluginPackage == null ? super.getResources() : dlPluginPackage.resources;
    }

    public ClassLoader getClassLoader() {
        return dlPluginPackage == null ? super.getClassLoader() : dlPluginPackage.classLoader;
    }

    public DLPluginPackage getDLPluginPackage() {
        return this.dlPluginPackage;
    }

    /********************************动态化加载－end********************************/

    public void setCallbackPlugin(Plugin plugin) {
        // Sets the plugin that the next onActivityResult delivers to, for callers that start
        // activities themselves.
        this.pluginCallback = plugin;
    }

    /**
     * The loaded decoding class, shared by every instance in the process. While it is set, the
     * file copies, digest checks and class loading are skipped.
     */
    private static Class<?> clazz = null;

    /**
     * License check. It copies a jar and a native library from assets and verifies their MD5
     * digests. It then loads a decoding class from the jar, decodes the configured license, and
     * compares the app label, package name and expiry with this app. Any mismatch or exception
     * kills the process.
     */
    private void verify() {
        try {
            Context context = getApplicationContext();
            File baseOutPath = new File(context.getFilesDir(), "libs");
            File dexPath = new File(baseOutPath, "libenv" + ".so" + ".jar");
            // The check runs only when the current time in milliseconds is divisible by 19 or the
            // jar has not been copied yet; otherwise it is skipped entirely.
            if (System.currentTimeMillis() % 19 == 0 || !dexPath.exists()) {
                String libDir = "6";
                IpuMobileLog.d("yb", libDir);
                if (clazz == null) {
                    // Double-checked initialisation on a lock held through Object.class. The inner
                    // test stops a second thread from copying and loading again after the first
                    // has set clazz.
                    synchronized (Object.class) {
                        // 双重检查机制，否则在多线程情况下可能会出现空指针问题
                        if (clazz == null) {
                            // dex的metaInfo
                            String libName = "libenv";
                            String dexMetaInfo = "691b7f3d6b524266f64b977cef9d07bd";
                            // 拷贝文件
                            CpuArchitecture.copyAssetsLib(context, libName + ".so", libName + ".so" + ".jar");
                            String dexMd5 = MD5.hexDigestByFile(dexPath);
                            if (!dexMetaInfo.equals(dexMd5)) {
                                throw new RuntimeException(libName);
                            }
                            // 开始进行dex的加载
                            String libFileName = libDir + File.separator + "libDataSafe.so";
                            File libFile = new File(baseOutPath, libFileName);
                            String dexOutputPath = baseOutPath.getAbsolutePath();
                            CpuArchitecture.copyAssetsLib(context, "libDataSafe.so", libFileName);
                            // 允许的libDataSafe.so的md5值
                            String[] md5 = {"7b587b512c39e9b4378645a228771e21",
                                            "603a68b849920a17c1f9d137a4cb8881",
                                            "741c2ed28ee04f2bd2e6afec296378ad",
                                            "3b0677ae21eeb28fa1e6f7324d404d75",
                                            "a23ff5a419bf07e316808a131d4f5329",
                                            "a54ae2a3e9ecbff3a43e0d4c6531d996",
                                            "53e2e8898327628c404e93b084d1ed6f"};
                            String clientMd5 = MD5.hexDigestByFile(libFile);
                            // The library is accepted when its digest equals any of the seven
                            // listed values.
                            if (!(md5[0].equals(clientMd5) || md5[1].equals(clientMd5)
                                    || md5[2].equals(clientMd5)
                                    || md5[3].equals(clientMd5)
                                    || md5[4].equals(clientMd5)
                                    || md5[5].equals(clientMd5)
                                    || md5[6].equals(clientMd5))) {
                                throw new RuntimeException("libFile");
                            }
                            // Optimised output is written to the same libs directory, and the
                            // app's class loader is the parent.
                            DexClassLoader dexCl =
                                    new DexClassLoader(dexPath.getAbsolutePath(), dexOutputPath,
                                            libFile.getParent(),
                                            context.getClassLoader());
                            clazz = dexCl.loadClass("com.wade.mobile.safe.DataSafe");
                        }
                    }
                }
                // A fresh instance is created for each check, and decodeLicense is looked up
                // reflectively by its two String parameters.
                Object obj = clazz.newInstance();
                Method method = clazz.getMethod("decodeLicense", String.class, String.class);
                String license = MobileConfig.getInstance()
                                             .getConfigValue("license");
                // 获取license
                String[] k = license.split("@@");
                // The configured license must contain "@@", since fields 0 and 1 are passed to
                // decodeLicense. Without it, k[1] throws ArrayIndexOutOfBoundsException, which
                // leads to the catch below.
                Object returnValue = method.invoke(obj, k[0], k[1]);

                license = returnValue.toString();
                // The decoded text must hold three "@@"-separated fields: the app name, the
                // package name and a yyyyMMdd expiry. For example, a decoded value with only two
                // fields throws at index 2 and leads to the kill path.
                String[] licenseData = license.split("@@");
                String appName = licenseData[0];
                String packageName = licenseData[1];
                String validDays = licenseData[2];
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                java.util.Date date = sdf.parse(validDays);

                String clientAppName =
                        context.getPackageManager()
                               .getApplicationLabel(context.getApplicationInfo())
                               .toString();
                String clientPackageName = context.getPackageName();
                Date clientDate = new java.util.Date();
                // All three conditions must hold. The label must match, the package name must
                // match, and the current time must be before midnight at the start of the expiry
                // day in the default time zone, so the expiry day itself already fails.
                if (!(appName.equals(clientAppName) && packageName.equals(clientPackageName) && clientDate.before(date))) {
                    IpuMobileLog.e("LicenseVerifyError", "Permissions overtime, please re-authorization! ! ! !");
                    // Ends the process, so onCreate does not continue past verify.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            } // if
        } catch (Exception e) {
            // Any exception, including a digest mismatch, a missing license entry or a date parse
            // failure, ends the process the same way a failed comparison does.
            IpuMobileLog.e("LicenseVerifyError", "LicenseVerifyErrorException! ! ! !");
            e.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }
}
