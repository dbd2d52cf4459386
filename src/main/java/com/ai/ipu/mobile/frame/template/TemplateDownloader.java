/*
 * Downloads server-side resource files whose remote version differs from the locally recorded one,
 * and drives Android progress dialogs through main-thread Handler messages. updateResource starts
 * a worker thread that loads the resource key, fetches remote versions and shows or hides a
 * version dialog via takeVersionHandler. It then opens an update dialog via ownHandler only when
 * an update is needed, and calls downloadResource. downloadResource passes each remote key to
 * checkResource until interrupted, and checkResource downloads, records the version, counts the
 * file and posts progress. Cancelling either dialog sets isInterrupted; subclasses supply
 * downloadComplete and may override cancelDownload.
 */
package com.ai.ipu.mobile.frame.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.net.http.HttpTool;
import com.ai.ipu.basic.thread.IpuThread;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.frame.config.ServerPageConfig;
import com.ai.ipu.mobile.frame.multiple.MultipleManager;
import com.ai.ipu.mobile.safe.MobileSecurity;
import com.ai.ipu.mobile.ui.HintUtil;
import com.ai.ipu.mobile.ui.build.dialog.progressdialog.SimpleProgressDialog;
import com.ai.ipu.mobile.util.Constant;
import com.ai.ipu.mobile.util.IpuMobileLog;
import com.ai.ipu.mobile.util.Messages;
import com.wade.mobile.util.CpuArchitecture;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public abstract class TemplateDownloader {

    private static final String TAG = TemplateDownloader.class.getSimpleName();

    /**
     * Prefix stripped in checkResource by substring(8), which drops these seven characters plus
     * the separator after them.
     */
    private static final String ENCRYPT_DIR = "encrypt";

    /**
     * Context
     */
    private Activity context;

    /**
     * Handler
     */
    private Handler handler;

    /**
     * 上下文Handler
     */
    private Handler  ownHandler;

    /**
     * 下载计数
     */
    private int downloadCount;

    /**
     * 加载等待窗样式
     */
    private Constant.LoadingDialogStyle loadingDialogStyle = Constant.LoadingDialogStyle.HORIZONTAL;

    /**
     * 更新资源进度窗
     */
    private ProgressDialog updateResProgressDialog;

    /**
     * 获取版本信息Handler
     */
    private Handler        takeVersionHandler;

    /**
     * 获取版本信息进度窗
     */
    private ProgressDialog takeVersionProgressDialog;


    /**
     * 是否中断
     */
    private boolean isInterrupted;

    /**
     * initHandler builds a no-argument Handler bound to the calling thread's Looper, so this
     * constructor must run on a thread with a Looper (normally the UI thread); handler stays null.
     */
    public TemplateDownloader(Activity context) {
        this.ownHandler = initHandler();
        this.context = context;

    }

    /**
     * ownHandler stays null here, so no update dialog is shown and progress message 2 goes to the
     * caller's handler instead.
     */
    public TemplateDownloader(Activity context, Handler handler) {
        this.handler = handler;
        this.context = context;
    }

    /**
     * 获取下载资源个数
     *
     * @return int
     */
    public int getDownloadCount() {
        // Counts only files actually downloaded, not skipped or version-only keys; it is never
        // reset, so repeated runs accumulate.
        return downloadCount;
    }

    /**
     * 设置加载对话框的样式
     *
     * @param loadingDialogStyle
     */
    public void setLoadingDialogStyle(Constant.LoadingDialogStyle loadingDialogStyle) {
        this.loadingDialogStyle = loadingDialogStyle;
    }

    /**
     * 中断
     */
    public void interrupt() {
        // Checked only between keys in downloadResource and after the version fetch in
        // updateResource, so a file already downloading finishes first.
        this.isInterrupted = true;
    }

    /**
     * 下载服务端资源
     *
     * @throws Exception 异常
     */
    public void downloadResource() throws Exception {
        long startTime = System.currentTimeMillis();
        Map<String, ?> map = null;
        // In multiple mode only the current app's version map is walked; otherwise the single
        // global map.
        if(MultipleManager.isMultiple()) {
           map =  ResVersionManager.multipleRemoteResVersions.get(MultipleManager.getCurrAppId());
        } else {
          map =  ResVersionManager.remoteResVersions;
        }
        Iterator<?> it = map.keySet().iterator();
        while (it.hasNext()) {
            // 线程中断或已取消，停止下载
            if (isInterrupted || Thread.currentThread().isInterrupted()) {
                return;
            }
            String key = it.next().toString();
            // 检查是否下载资源
            this.checkResource(key);
        }
        long endTime = System.currentTimeMillis();
        IpuMobileLog.d(TAG, "resource download time : " + (endTime - startTime));

        ServerPageConfig.getInstance();
        // 发送关闭更新资源进度窗口事件
        if (ownHandler != null) {
            // Message 3 dismisses the update dialog; it is handled asynchronously on the Handler's
            // thread, so downloadComplete may run before the dialog is gone.
            ownHandler.sendEmptyMessage(3);
        }
        // 发送更新下载完成事件
        this.downloadComplete();
    }

    /**
     * 更新资源
     *
     * @throws Exception 异常
     */
    public void updateResource() throws Exception {
        // 初始化获取版本信息Handler
        takeVersionHandler = this.initTakeVersionHandler();

        // All network work runs on this thread; dialogs are touched only through Handler messages
        // because they must be changed on the Looper thread.
        new IpuThread("subUpdate") {

            @Override
            protected void execute() throws Exception {
                // 发送打开获取版本信息进度窗口事件
                takeVersionHandler.sendEmptyMessage(1);

                // 初始运行资源密钥
                String resKey = MobileSecurity.getResKey();
                // A null key leaves the template key uninitialised rather than failing.
                if (resKey != null) {
                    TemplateManager.initResKey(resKey);
                }

                // 获取服务端版本信息
                Map<String, ?> rvd = ResVersionManager.getRemoteResVersions();
                // Returns without message 2 because cancelling the version dialog, which set the
                // flag, already dismissed it.
                if (isInterrupted) {
                    return;
                }
                // 发送关闭获取版本信息进度窗口事件
                takeVersionHandler.sendEmptyMessage(2);
                // 判断是否更新资源
                if (ResVersionManager.isUpdateResource(rvd)) {
                    if (ownHandler != null) {
                        // 发送打开更新资源进度窗口事件
                        ownHandler.sendEmptyMessage(1);
                    }
                } else {
                    // With no update needed, ownHandler is cleared for the rest of this instance's
                    // life, so checkResource and downloadResource post no dialog messages and
                    // progress falls back to handler.
                    ownHandler = null;
                }
                // 下载资源
                downloadResource();
            }

            @Override
            protected void error(Exception e) {
                e.printStackTrace();
                // 发送关闭获取版本信息进度窗口事件
                takeVersionHandler.sendEmptyMessage(2);
                // 发送关闭更新资源进度窗口事件
                if (ownHandler != null) {
                    ownHandler.sendEmptyMessage(3);
                }
                // Shown after both dialogs are asked to close, with the exception message
                // appended.
                HintUtil.alert(context, "打开子应用错误：" + e.getMessage());
            }
        }.start();
    }
    
    /**
     * 检查资源并下载
     *
     * @param key 资源路径
     */
    private void checkResource(String key) throws Exception {
        // 非当前CPU架构的库文件不下载，只记录版本
        if (key.startsWith(CpuArchitecture.LIBS_PATH)
                && !key.startsWith(CpuArchitecture.CPU_ARCHITECTURE_PATH)) {
            // Libraries for another CPU architecture are marked as up to date without downloading,
            // so they are not counted.
            ResVersionManager.setLocalResVersion(key, ResVersionManager.getRemoteResVersion(key));
            return;
        }

        // 资源文件路径，去除加密目录前缀
        String resFilePath;
        if (key.startsWith(ENCRYPT_DIR)) {
            // For example, key "encrypt/js/a.js" is stored as "js/a.js" under the base path, while
            // the download URL below keeps the full key.
            resFilePath = FileUtil.connectFilePath(TemplateManager.getBasePath(), key.substring(8));
        } else {
            resFilePath = FileUtil.connectFilePath(TemplateManager.getBasePath(), key);
        }
        // Keys such as "../x" that resolve outside the base path are skipped with no local version
        // recorded, so they are checked again on every run.
        if (!isInsideBasePath(TemplateManager.getBasePath(), resFilePath)) {
            IpuMobileLog.d(TAG, "skip resource outside base path : " + key);
            return;
        }
        File resFile = new File(resFilePath);
        if (resFile.exists() == false) {
            // 判断文件夹是否存在
            String dirPath = resFilePath.substring(0, resFilePath.lastIndexOf(Constant.FILE_SEPARATOR));
            if (FileUtil.checkDir(dirPath) == false) {
                // 创建文件夹
                FileUtil.createDir(dirPath);
            }
        } else {
            // When "is_debug" is "true", every existing file is downloaded again.
            if (!"true".equals(MobileConfig.getInstance().getConfigValue("is_debug"))) {
                // Version strings are compared to file MD5 digests. If the recorded version
                // matches the remote one, the file is skipped, unless its suffix is MD5-checked
                // and its digest differs. If the versions differ but the file's digest already
                // equals the remote version, only the record is updated. Any other case falls
                // through to download.
                if (ResVersionManager.getRemoteResVersion(key).equals(ResVersionManager.getLocalResVersion(key))) {
                    // 文件指定后缀开启md5校验
                    if (checkMD5BySuffix(key)) {
                        // 远程md5和本地文件md5比较一样，无需更新，直接返回
                        if (ResVersionManager.getRemoteResVersion(key)
                                .equals(MD5.hexDigestByFilePath(resFilePath))) {
                            return;
                        } else {
                            // 不一致，执行下载操作，
                        }
                    } else {
                        // 远程md5和本地md5比较一样，无需更新，直接返回
                        return;
                    }
                } else if (ResVersionManager.getRemoteResVersion(key)
                        .equals(MD5.hexDigestByFilePath(resFilePath))) {
                    // 远程md5和本地已下载文件md5比较一样，更新本地md5为远程md5返回
                    ResVersionManager.setLocalResVersion(key, ResVersionManager.getRemoteResVersion(key));
                    return;
                }
            }
        }

        // 下载文件
        String loadUrl = FileUtil.connectFilePath(TemplateManager.getBaseUrl(), key);
        HttpTool.httpDownload(loadUrl, resFilePath);
        IpuMobileLog.d(TAG, "download resource : " + resFilePath);
        ResVersionManager.setLocalResVersion(key, ResVersionManager.getRemoteResVersion(key));
        downloadCount++;
        // 发送资源更新文件进度事件
        if (ownHandler != null) {
            // ownHandler takes precedence; handler only gets progress when no update dialog
            // handler exists.
            ownHandler.sendEmptyMessage(2);
        } else if (handler != null) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * 校验文件后缀md5
     *
     * @param key
     * @return boolean
     */
    private boolean checkMD5BySuffix(String key) {
        // The suffix starts at the last dot, e.g. "js/app.js" gives ".js". An empty or missing
        // config defaults to ".js". Matching uses contains on the whole config string, so a config
        // of ".json" also matches suffix ".js".
        if (key.indexOf(".") > -1) {
            String suffix = key.substring(key.lastIndexOf("."));
            String checkMd5Suffix = MobileConfig.getInstance().getCheckMD5File();
            if (checkMd5Suffix == null || "".equals(checkMd5Suffix)) {
                checkMd5Suffix = ".js";
            }
            if (checkMd5Suffix.contains(suffix)) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }


    /**
     * Called from both dialogs' cancel listeners after interrupt(); does nothing unless
     * overridden.
     */
    protected void cancelDownload() {
    }

    /**
     * 判断文件路径是否位于基础目录内
     */
    private static boolean isInsideBasePath(String basePath, String filePath) throws IOException {
        // Canonical paths resolve ".." and symbolic links; a null base becomes "", which resolves
        // to the current directory.
        String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        // The trailing separator keeps "/data/res" from matching "/data/res2/x"; the base
        // directory itself also fails the check.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * 下载完成回调
     */
    protected abstract void downloadComplete();


    /**
     * 初始context Handler
     *
     * @return handler
     */
    private Handler initHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 creates and shows the update dialog, message 2 sets its progress to
                // downloadCount (horizontal style only), and message 3 dismisses it.
                switch (msg.what) {
                    case 1:
                        updateResProgressDialog = createUpdateResProgressDialog();
                        updateResProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling turns off multiple mode, stops the download loop at
                                // the next key and runs the subclass hook.
                                MultipleManager.setMultiple(false);
                                interrupt();
                                cancelDownload();
                            }
                        });
                        updateResProgressDialog.show();
                        break;
                    case 2:
                        if (updateResProgressDialog != null
                                && Constant.LoadingDialogStyle.HORIZONTAL.equals(loadingDialogStyle)) {
                            updateResProgressDialog.setProgress(downloadCount);
                        }
                        break;
                    case 3:
                        if (updateResProgressDialog != null) {
                            updateResProgressDialog.dismiss();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 创建更新资源对话框
     *
     * @return ProgressDialog
     */
    private ProgressDialog createUpdateResProgressDialog() {
        SimpleProgressDialog pd = new SimpleProgressDialog(this.context).setMessage(Messages.RES_INIT);

        if (Constant.LoadingDialogStyle.HORIZONTAL.equals(loadingDialogStyle)) {
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar's maximum is ResVersionManager.updateCount, while progress is downloadCount
            // from message 2.
            pd.getProgressDialog().setMax(ResVersionManager.updateCount);
            pd.getProgressDialog().getWindow().setGravity(Gravity.CENTER);
        }

        return pd.build();
    }

    /**
     * 初始Handler
     *
     * @return handler
     */
    private Handler initTakeVersionHandler() {
        // Created on the thread calling updateResource, so that thread needs a Looper. Message 1
        // shows the version dialog and message 2 dismisses and clears it; case 2 falls into
        // default, which only breaks.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        takeVersionProgressDialog = createTakeVersionProgressDialog();
                        takeVersionProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                MultipleManager.setMultiple(false);
                                interrupt();
                                cancelDownload();
                            }
                        });
                        takeVersionProgressDialog.show();
                        break;
                    case 2:
                        if (takeVersionProgressDialog != null) {
                            takeVersionProgressDialog.dismiss();
                            takeVersionProgressDialog = null;
                        }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 创建获取版本信息对话框
     *
     * @return ProgressDialog
     */
    private ProgressDialog createTakeVersionProgressDialog() {
        // No progress style is set, so this dialog only shows a fixed waiting message.
        SimpleProgressDialog pd = new SimpleProgressDialog(this.context).setMessage("加载功能中，请耐心等待……");
        return pd.build();
    }

}
