/*
 * Handles a fired alarm broadcast. It reads the affair name, affair ID and bell type from the
 * intent extras, shows the name in a long toast, plays the bell with vibration, and posts a
 * notification tagged with the affair ID.
 */
package yesss.affair.Common.Ring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.text.MessageFormat;

import yesss.affair.Common.Function.commonFun;
import yesss.affair.Common.Function.sound;
import yesss.affair.Service.Common.typeConvert;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bd = intent.getExtras();

            Toast.makeText(context, MessageFormat.format("Yesss闹铃提醒\n{0}", bd.getString("AffairName")), Toast.LENGTH_LONG).show();

            sound.PlayRing(context, bd.getInt("bellType"));
            commonFun.NotifyMessage(context, "Yesss闹铃提醒", bd.getString("AffairName"), typeConvert.ToString(bd.getInt("AffairId")));
        } catch (Exception exception) {
            Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
