/*
 * Opens the main screen whenever any broadcast arrives; nothing in the received intent is read.
 */
package yesss.affair.Common.Function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yesss.affair.View.frmMain;

/**
 * 点击commonFun.NotifyMessage发出的通知时收到广播, 在新任务中打开主界面frmMain.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent main = new Intent(context, frmMain.class);
        // NEW_TASK is needed because the receiver's Context is not an Activity.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(main);
    }
}
