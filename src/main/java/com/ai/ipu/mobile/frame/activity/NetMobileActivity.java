/*
 * Hosts one network web view as the activity's content, loads the configured remote URL into it on
 * creation and then runs a license check. createContentView builds the layout and the NetWebView
 * that every other method reaches through getCurrentWebView, so it has to run before loadHomePage,
 * onBackPressed or executeJs. Exceptions from loading go to error, which shows a timeout alert or
 * the exception message. Resource load failures replace the page and show an exit dialog. The
 * license check can end the process.
 */
package com.ai.ipu.mobile.frame.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.mobile.app.ApplicationManager;
import com.ai.ipu.mobile.app.MobileOperation;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.frame.webview.IpuWebView;
import com.ai.ipu.mobile.frame.webview.NetWebView;
import com.ai.ipu.mobile.ui.HintUtil;
import com.ai.ipu.mobile.ui.comp.dialog.ConfirmBlockDialog;
import com.ai.ipu.mobile.ui.layout.ConstantParams;
import com.ai.ipu.mobile.ui.util.LayoutUtil;
import com.ai.ipu.mobile.ui.view.FlipperLayout;
import com.ai.ipu.mobile.util.IpuMobileLog;
import com.ai.ipu.mobile.util.Messages;
import com.wade.mobile.util.CpuArchitecture;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 联网版Activity实现类
 *
 */
public class NetMobileActivity extends IpuMobileActivity {

    /**
     * 联网版的webView
     */
    protected NetWebView netWebView;

    /**
     * 创建联网的webView
     */
    @Override
    protected ViewGroup createContentView() {
        // The layout is kept in the inherited mainLayout field, and fill parameters make the web
        // view take all of it.
        mainLayout = LayoutUtil.createLinearLayout(this);
        netWebView = new NetWebView(this);
        netWebView.setLayoutParams(ConstantParams.getFillParams(LinearLayout.LayoutParams.class));
        mainLayout.addView(netWebView);
        return mainLayout;
    }

    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ApplicationManager.initApplication(getApplication());
        super.onCreate(savedInstanceState);

        // A loading exception is handed to error instead of propagating, so verify still runs
        // after a failed load.
        try {
            // 装载主页面
            loadHomePage();
        } catch (Exception e) {
            error(e);
        }

        // 校验授权
        verify();
    }

    @Override
    protected void error(Exception e) {
        handler.sendEmptyMessage(0);
        // A socket timeout gets the fixed connection-failure alert through the mobile client. Any
        // other exception shows its own message and is logged with its stack trace.
        if (e instanceof SocketTimeoutException) {
            this.getIpuMobileClient().alert(Messages.CONN_SERVER_FAILED, "close", new Object[]{false});
        } else {
            HintUtil.alert(this, e.getMessage());
            IpuMobileLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 资源加载出错时显示异常页面并提示退出应用。
     */
    public void loadingError(final NetWebView webView, int errorCode, String description,
                             String failingUrl) {
        // Posted to the UI thread because it changes the web view and shows a dialog.
        this.runOnUiThread(new Runnable() {

            public void run() {
                // The encoding is set before loadData so the Chinese heading is decoded as UTF-8.
                webView.getSettings().setDefaultTextEncodingName("UTF-8");
                webView.loadData("<h1>资源加载异常</h1>", "text/html; charset=UTF-8", "UTF-8");

                ConfirmBlockDialog dialog = new ConfirmBlockDialog(NetMobileActivity.this, "异常",
                        "资源加载异常，请检查网络与防火墙设置。即将退出应用……", "确定", null);
                dialog.show();

                // The app exits only when the dialog result is OK.
                if (dialog.getResult() == ConfirmBlockDialog.Result.OK) {
                    MobileOperation.exitApp();
                }
            }
        });
    }

    /**
     * 加载主页面
     */
    protected void loadHomePage() {
        // The URL comes from MobileConfig and loads into netWebView, because getCurrentWebView
        // returns that field.
        String url = MobileConfig.getInstance().getRemoteUrl();
        getCurrentWebView().loadRemoteUrl(url);
    }

    /**
     * 重写返回，联网版需要判断是否可以后退，不可以时再提示是否退出
     */
    @Override
    public void onBackPressed() {
        // 判断是否可以后退：可以后退则调用后退，否则调用退出
        if (getCurrentWebView().canGoBack()) {
            // Back first walks the web view's own history, and only offers to close the app when
            // no earlier page remains.
            getCurrentWebView().goBack();
        } else {
            getIpuMobileClient().shutdownByConfirm(Messages.CONFIRM_CLOSE);
        }
    }

    /**
     * 执行页面Js代码
     *
     * @param jsCode js代码
     */
    public void executeJs(String jsCode) {
        // The null check covers calls made before createContentView has assigned netWebView.
        IpuWebView webView = getCurrentWebView();
        if (webView != null) {
            webView.executeJs(jsCode);
        }
    }

    /**
     * 执行页面Js公有函数
     */
    public void executeJsBackFunction() {
        // The script visits each window.WadeMobileSet entry whose key contains
        // '_WadeMobileSet_Key_'. For the first entry that defines onMobileBackPressed and whose
        // canRemoved() is false, it stores the key in paramObj.message and calls the handler. It
        // stops trying entries once one returns a truthy value. If none did, it falls back to
        // WadeMobile.onMobileBackPressed. The result stays in the page and is not returned to
        // Java.
        this.executeJs(
                "\tvar returnValue = false;" +
                        " var paramObj = {'message' : null }; " +
                        "if( window.WadeMobileSet != undefined ) for(var key in window.WadeMobileSet) { " +
                        " if( !returnValue && window.WadeMobileSet[key] != undefined && " +
                        "key.indexOf('_WadeMobileSet_Key_') != -1 ) { " +
                        " if( window.WadeMobileSet[key].onMobileBackPressed != undefined " +
                        " && ! window.WadeMobileSet[key].canRemoved() ) {" +
                        "paramObj.message = key; returnValue = window.WadeMobileSet[key]" +
                        ".onMobileBackPressed(paramObj);}     } }; " +
                        " if( !returnValue && window.WadeMobile != undefined && window" +
                        ".WadeMobile.onMobileBackPressed != undefined ) returnValue = " +
                        "WadeMobile.onMobileBackPressed(paramObj); paramObj = null;");
    }

    /**
     * 得到联网版的webView
     */
    @Override
    public IpuWebView getCurrentWebView() {
        return netWebView;
    }

    /**
     * 联网版不需要FlipperLayout
     */
    @Override
    public FlipperLayout getFlipperLayout() {
        // Callers of getFlipperLayout must cope with null in this activity.
        return null;
    }

    /**
     * Static, so the loaded class is shared by every instance of the activity. The double-checked
     * block below loads it at most once per process.
     */
    private static Class<?> clazz;

    /**
     * 校验授权：偶发地加载校验库并解码license，应用名、包名或有效期不符时结束进程
     */
    private void verify() {
        try {

            // The check runs only when the current millisecond count divides by 19. For example,
            // 1900 runs it and 1901 skips it. When skipped, the method does nothing.
            if (System.currentTimeMillis() % 19 == 0l) {
                Context ctx          = getApplicationContext();
                File    fileLibDir   = new File(ctx.getFilesDir(), "libs");
                File    libEnvJarDir = new File(fileLibDir, "libenv.so.jar");
                // bit is used only as the subdirectory name, so the native library ends up at
                // libs/1/libDataSafe.so.
                String bit = "1";
                IpuMobileLog.d("yb", bit);
                if (clazz == null) {
                    synchronized (Object.class) {
                        if (clazz == null) {
                            // The jar is copied out of the assets, and its MD5 digest must equal
                            // the fixed value. A mismatch throws, and the outer catch turns that
                            // into a process kill.
                            CpuArchitecture.copyAssetsLib(ctx, "libenv.so", "libenv.so.jar");
                            String envMd5 = MD5.hexDigestByFile(libEnvJarDir);
                            if (!"691b7f3d6b524266f64b977cef9d07bd".equals(envMd5)) {
                                throw new RuntimeException("libenv");
                            }
                            String libFile   = bit + File.separator + "libDataSafe.so";
                            File   file      = new File(fileLibDir, libFile);
                            String outputDir = fileLibDir.getAbsolutePath();
                            // The native library must match one of the seven accepted digests, or
                            // it throws in the same way.
                            CpuArchitecture.copyAssetsLib(ctx, "libDataSafe.so", libFile);
                            String[] validMd5s = {
                                    "7b587b512c39e9b4378645a228771e21",
                                    "603a68b849920a17c1f9d137a4cb8881",
                                    "741c2ed28ee04f2bd2e6afec296378ad",
                                    "3b0677ae21eeb28fa1e6f7324d404d75",
                                    "a23ff5a419bf07e316808a131d4f5329",
                                    "a54ae2a3e9ecbff3a43e0d4c6531d996",
                                    "53e2e8898327628c404e93b084d1ed6f"};
                            String libMd5 = MD5.hexDigestByFile(file);
                            if (!validMd5s[0].equals(libMd5) && !validMd5s[1].equals(libMd5) && !validMd5s[2].equals(libMd5) && !validMd5s[3].equals(libMd5) && !validMd5s[4].equals(libMd5) && !validMd5s[5].equals(libMd5) && !validMd5s[6].equals(libMd5)) {
                                throw new RuntimeException("libFile");
                            }
                            // The loader reads classes from the copied jar and uses the libs
                            // directory for optimized output. It looks for native code in libs/1
                            // and delegates to the app's own class loader.
                            DexClassLoader cl = new DexClassLoader(libEnvJarDir.getAbsolutePath(), outputDir, file.getParent(), ctx.getClassLoader());
                            clazz = cl.loadClass("com.wade.mobile.safe.DataSafe");
                        }
                    }
                }
                // Every check creates a fresh instance and looks up decodeLicense(String, String)
                // by reflection.
                Object instance = clazz.newInstance();
                Method method = clazz.getMethod("decodeLicense", String.class, String.class);
                String classData = MobileConfig.getInstance().getConfigValue("license");
                // The license value needs at least one "@@". A missing separator or a null value
                // throws, which also ends the process through the catch.
                String[]            licenseParts = classData.split("@@");
                Object              returnValue  = method.invoke(instance, licenseParts[0], licenseParts[1]);
                // The decoded text is split on "@@" into an application label, a package name and
                // a yyyyMMdd expiry date.
                classData = returnValue.toString();
                String[] classArray  = classData.split("@@");
                String   serverApp   = classArray[0];
                String   serverBag   = classArray[1];
                String   serverDate  = classArray[2];
                SimpleDateFormat fmat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                Date max = fmat.parse(serverDate);

                String clientApp  = ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
                String clientBaga = ctx.getPackageName();
                Date clientDate = new Date();

                // The process ends if the label or package differs from this app's. It also ends
                // if now is not before the expiry, which parses as midnight starting that day, so
                // the expiry day itself already fails.
                if (!serverApp.equals(clientApp) || !serverBag.equals(clientBaga) || !clientDate.before(max)) {
                    IpuMobileLog.e("LicenseVerifyError", "Permissions overtime, please re-authorization! ! ! !");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
                return;
            }

        } catch (Exception e) {
            // Any exception in the check, including a digest mismatch, reflection failure or bad
            // date, kills the process.
            IpuMobileLog.e("LicenseVerifyError", "LicenseVerifyErrorException! ! ! !");
            e.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

}
