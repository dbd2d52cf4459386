/*
 * Confirm dialog that blocks its caller. show displays the dialog and then pumps the current
 * thread's message queue itself until a button sets the result, which getResult then returns.
 */
package com.ai.ipu.mobile.ui.comp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Method;

/**
 * 阻塞式确认框：在UI线程调用show()，用户选择后才返回，再由getResult()取得选择
 */
public class ConfirmBlockDialog {

    public enum Result {
        OK, CANCEL
    }

    private final AlertDialog.Builder builder;

    /**
     * Null until a button is pressed; the loop in show waits on exactly this field.
     */
    private Result result;

    /**
     * @param cancelText 为null时不显示取消按钮
     */
    public ConfirmBlockDialog(Activity activity, String title, String message, String okText, String cancelText) {
        // Not cancelable, so back or an outside tap cannot close it without setting a result,
        // which would leave show looping.
        builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(okText, answer(Result.OK));
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, answer(Result.CANCEL));
        }
    }

    private DialogInterface.OnClickListener answer(final Result answer) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result = answer;
                dialog.dismiss();
            }
        };
    }

    /**
     * 显示后逐条处理UI线程的消息，直到用户选择
     */
    public void show() {
        builder.show();
        try {
            MessageQueue queue = Looper.myQueue();
            // MessageQueue.next is not public, so it is reached by reflection; if that fails, the
            // failure surfaces as IllegalStateException.
            Method next = MessageQueue.class.getDeclaredMethod("next");
            next.setAccessible(true);
            while (result == null) {
                Message msg = (Message) next.invoke(queue);
                // Dispatching each message keeps the UI running while show has not returned,
                // including the dialog's own click handling.
                msg.getTarget().dispatchMessage(msg);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Result getResult() {
        return result;
    }
}
