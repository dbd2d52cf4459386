/*
 * Offers the user a new app version, downloads the APK and hands it to the system installer.
 * update() shows a confirm dialog, and confirming runs executeUpdate(). That method shows
 * updateDialog and calls downloadAPK() on a background IpuThread. The download callbacks store the
 * total and the running byte count in fields and post message codes to handler, which pushes the
 * values into updateDialog. After a successful download, installAPK() launches the package
 * installer and killProcess() ends every running process whose name matches the one captured at
 * construction. Cancelling or failing calls finish(), which closes the hosting activity.
 */
package com.ai.ipu.mobile.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ai.ipu.basic.net.http.HttpTool;
import com.ai.ipu.basic.thread.IpuThread;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.ui.HintUtil;
import com.ai.ipu.mobile.ui.comp.dialog.IUpdateDialog;
import com.ai.ipu.mobile.ui.comp.dialog.impl.DefaultUpdateDialog;
import com.ai.ipu.mobile.util.Messages;

import java.io.File;
import java.util.List;

public class AutoUpdate {
    /**
     * 上下文
     */
    private Activity context;
    /**
     * 下载后的文件名称
     */
    private String tempApkName;
    /**
     * apk文件大小
     */
    private int fileSize;
    /**
     * 已经下载的文件大小
     */
    private int downloadSize = 0;
    /**
     * 上一次更新进度条
     */
    private int lastProgress = 0;
    /**
     * 当前应用程序名称
     */
    private String processName;

    /**
     * Progress UI owned by this updater: shown when the download starts, fed max and progress by
     * handler, and dismissed before installing or when the download ends.
     */
    private IUpdateDialog updateDialog;

    /**
     * 构造函数
     *
     * @param context
     * @param tempApkName
     * @param updateDialog
     */
    public AutoUpdate(Activity context, String tempApkName, IUpdateDialog updateDialog) {
        this.context = context;
        this.tempApkName = tempApkName;
        // Captured once here and compared in killProcess() against each running process name.
        this.processName = AppInfoUtil.getProcessName();
        this.updateDialog = updateDialog;
    }

    /**
     * 构造函数
     *
     * @param context
     * @param tempApkName
     */
    public AutoUpdate(Activity context, String tempApkName) {
        // Uses DefaultUpdateDialog bound to the same activity when the caller supplies no dialog.
        this(context, tempApkName, new DefaultUpdateDialog(context));
    }

    /**
     * 提示更新
     */
    public void update() {
        final MobileConfig config = MobileConfig.getInstance();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(Messages.UPDATE_APK);
        dialog.setMessage(Messages.FOUND_NEW_VERSION);
        // Non-cancelable, so the back key cannot close the prompt; the user must press a button.
        // When MobileConfig reports a forced update, no cancel button is added and OK is the only
        // way out.
        dialog.setCancelable(false);
        // 确认更新按钮
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The prompt is closed before the progress dialog from executeUpdate() appears.
                executeUpdate();
            }
        });
        // 若为强制更新,则此按钮不显示
        if (!config.isForceUpdate()) {
            // 取消更新按钮
            dialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
        }
        dialog.create();
        dialog.show();
    }

    /**
     * 执行更新
     */
    private void executeUpdate() {
        // Shown on the calling thread, normally the UI thread from the OK click, before the
        // download thread starts.
        updateDialog.show();
        new IpuThread(AutoUpdate.class.toString()) {
            @Override
            protected void execute() throws Exception {
                if (!downloadAPK()) {
                    finish();
                }
            }

            @Override
            protected void error(Exception e) {
                // Any exception from downloadAPK(), such as the missing update URL, is shown to
                // the user in an alert.
                HintUtil.alert(context, e.getMessage());
            }
        }.start();
    }

    /**
     * 消息处理器
     */
    private Handler handler = new Handler() {

        // Created as a field initializer with the no-argument Handler constructor, so it binds to
        // the Looper of the thread that constructs AutoUpdate. That thread must have a Looper,
        // normally the UI thread, or construction fails.
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                // Code 0 arrives once the total size is known and sets the bar maximum. Code 1
                // updates only the current position. Code -1 expects an "error" string in the
                // message data.
                switch (msg.what) {
                    case -1:
                        String error = msg.getData().getString("error");
                        HintUtil.tip(context, error);
                        break;
                    case 0:
                        updateDialog.setMax(fileSize);
                        updateDialog.setProgress(downloadSize);
                        break;
                    case 1:
                        updateDialog.setProgress(downloadSize);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 发送消息
     *
     * @param h
     * @param flag
     */
    private void sendMsg(Handler h, int flag) {
        // Sends a bare what-code with no data, matching the 0 and 1 cases in handler.
        h.sendEmptyMessage(flag);
    }

    /**
     * 用来判断sdcard中已下载的apk是否是最新的apk
     *
     * @return
     */
    public boolean checkApkVersion() throws Exception {
        return false;
    }

    /**
     * 记录当前apk的cs, 以记录每次最新的下载
     */
    public void storeApkVersion() {
    }
    
    /**
     * 下载APK
     *
     * @throws Exception
     */
    private boolean downloadAPK() throws Exception {
        // 获取更新地址
        String updateUrl = MobileConfig.getInstance().getUpdateUrl();
        if (updateUrl == null) {
            throw new RuntimeException(Messages.UPDATE_CONFIG_URL);
        }
        // 判断是否已经下载了apk
        String fileName = AppInfoUtil.getSdcardPath() + File.separator + tempApkName + ".apk";
        File file = new File(fileName);
        // 如果sdcard中已经下载了apk且是最新的apk,则直接安装,否则重新执行下载
        if (file.exists() && checkApkVersion()) {
            updateDialog.dismiss();
            installAPK();
            killProcess();
            return true;
        }
        // The callbacks below update shared fields that handler reads later. fileSize and
        // downloadSize are set here and read when the posted message is handled.
        HttpTool.httpDownload(updateUrl, fileName, 5000, new HttpTool.DownloadOper() {
            @Override
            public void startDownload(int fileSize) {
                // Stored before posting code 0, so handler sets the bar maximum from this value.
                AutoUpdate.this.fileSize = fileSize;
                sendMsg(handler, 0);
            }

            @Override
            public void downloading(int fileSize, int count) {
                downloadSize += count;
                // downloadSize is cumulative and count is the size of the latest chunk. For
                // example, with 1,000,000 bytes of a 2,000,000-byte file received, result is 50.
                // The bar only changes when this integer percentage changes, which means at most
                // about 100 updates.
                int result = downloadSize * 100 / fileSize;
                // 避免频繁的更新进度信息,这里只在进度发生变化的情况下才去发消息更新
                if (lastProgress != result) {
                    sendMsg(handler, 1);
                    lastProgress = result;
                    try {
                        // Pauses the download thread 30 ms after each percentage change, giving
                        // the UI thread time to draw the bar.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void endDownload(boolean flag, String response) {
                updateDialog.dismiss();
                // A failed download only closes the dialog; nothing is installed and the process
                // is left running.
                if (!flag) {
                    return;
                }
                HintUtil.tip(context, Messages.INSTALL_APK);
                installAPK();
                // 记录当前的版本cs号
                storeApkVersion();
                // Runs after the installer activity has been started, so the running app exits
                // while the installer takes over.
                killProcess();
            }
        });
        return true;
    }

    /**
     * 杀应用程序进程,准备重启
     */
    private void killProcess() {
        ActivityManager activityMan = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> process = activityMan.getRunningAppProcesses();
        int len = process.size();
        for (int i = 0; i < len; i++) {
            // Matches by process name rather than pid, so every running process with the captured
            // name is killed, including the current one.
            if (process.get(i).processName.equals(processName)) {
                android.os.Process.killProcess(process.get(i).pid);
            }
        }
    }

    /**
     * 执行安装
     */
    private void installAPK() {
        String fileName = AppInfoUtil.getSdcardPath() + File.separator + tempApkName + ".apk";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Points an ACTION_VIEW intent at the same sdcard path downloadAPK() wrote to, typed as an
        // Android package, so the system installer opens it.
        intent.setDataAndType(Uri.fromFile(new File(fileName)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 取消更新
     */
    public void finish() {
        // Sets the interrupt flag of whichever thread calls finish, then closes the activity that
        // hosts the update.
        Thread.currentThread().interrupt();
        context.finish();
    }

}
