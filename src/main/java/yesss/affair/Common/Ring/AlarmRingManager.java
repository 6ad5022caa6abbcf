/*
 * Schedules and cancels AlarmManager broadcasts to AlarmReceiver. Each affair alarm uses the
 * affair ID as the intent action with request code 0. Extras are ignored when Android matches
 * PendingIntents, so the action alone tells alarms apart, and removeAlarm rebuilds that same
 * action to find the alarm addAlarm set. addAlarm loads the affair from the database to attach its
 * name and ID and the logged-in user's bell type; addAlarmToday schedules an intent with no extras
 * for a clock time today.
 */
package yesss.affair.Common.Ring;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Service.Common.typeConvert;

public class AlarmRingManager {

    public static void addAlarm(Activity context, int AffairId, Date AlarmDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        // From here getTimeInMillis equals AlarmDate's own millisecond value.
        calendar.setTime(AlarmDate);
        Intent intent = new Intent(context, AlarmReceiver.class);
        Affair affair = new DBAffairManager().GetAffair(AffairId);
        intent.putExtra("bellType", loginInfo.BellType);
        intent.putExtra("AffairName", affair.AffairName);
        intent.putExtra("AffairId", affair.Id);

        intent.setAction(typeConvert.ToString(AffairId));

        // FLAG_CANCEL_CURRENT drops any matching PendingIntent and makes a new one, so updated
        // extras such as a renamed affair are delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clears any alarm registered for this action, so each affair keeps at most one pending
        // alarm.
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE));

        // From KitKat on, set may be delayed by batching, so setExact is used to fire on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    public static void removeAlarm(Activity context, int affairId)
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(typeConvert.ToString(affairId));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        // 未设置过该闹铃时没有可取消的PendingIntent
        if (pendingIntent == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void addAlarmToday(Activity context, String actionName, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        long currTime = System.currentTimeMillis();

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        // Fields are set in GMT+8, e.g. hour 9 means 09:00 GMT+8 today; if that moment has already
        // passed, nothing is scheduled.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        if (currTime > calendar.getTimeInMillis()) {
            return;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(actionName);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE));
        // Unlike addAlarm this uses set, which from KitKat on may be delivered later than
        // requested.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

}
