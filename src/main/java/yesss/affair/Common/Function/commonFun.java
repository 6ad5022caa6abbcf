/*
 * Static helpers used across screens: posting a notification, date arithmetic and comparison,
 * formatting a minute count, checking text, driving the soft keyboard and key events on an
 * EditText, sizing a ListView to its rows, and unwrapping service results carried in a Message.
 * The helpers share no state, and each works only on its arguments.
 */
package yesss.affair.Common.Function;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Date;

import yesss.affair.Common.Constant.basicConstant;
import yesss.affair.R;

public class commonFun {

    public static void NotifyMessage(Context context, String title, String main,String msg) {
        // The request code changes each second, so PendingIntents built in different seconds stay
        // distinct; within one second FLAG_UPDATE_CURRENT replaces the earlier one's extras.
        int requestCode = (int) (System.currentTimeMillis() / 1000);
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putString("notifyMessage", msg);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.yesss_logo);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(main);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means each call replaces the notification posted by the previous call.
        manager.notify(52151, notification);
    }

    public static int getColor(Activity activity, int id)
    {
       return ContextCompat.getColor(activity, id);
    }

    public static Date AddDay(Date date,int day)
    {
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE,day);
        return calendar.getTime();
    }

    public  static long  GetDateDiffHoure(Date date1,Date date2)
    {
        long diff = date2.getTime() - date1.getTime();
        // Division truncates toward zero before abs, so a gap of 90 minutes or of minus 90 minutes
        // gives 1 hour either way.
        long houres=Math.abs(diff/1000/60/60);
        return houres;
    }

    public static void setReadOnly(EditText editText, Boolean value){
        editText.setCursorVisible(!value);
        editText.setFocusable(!value);
        editText.setFocusableInTouchMode(!value);
    }

    public static void fixListViewHeight(ListView listView) {

        // 如果没有设置数据适配器，则ListView没有子项，返回。
        ListAdapter listAdapter =  listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int index = 0,len = listAdapter.getCount(); index < len; index++) {
            // A null convertView inflates a fresh row for each item just to measure it;
            // measure(0,0) asks for its unconstrained size.
            View listViewItem = listAdapter.getView(index, null, listView);
            // 计算子项View 的宽高
            listViewItem.measure(0, 0);
            // 计算所有子项的高度和
            totalHeight += listViewItem.getMeasuredHeight();
        }
        // For example, three 50-pixel rows with 2-pixel dividers give 150 + 2*2 = 154; an empty
        // adapter gives 0.
        ViewGroup.LayoutParams params =  listView.getLayoutParams();
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        params.height =  totalHeight +  listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0);
        // 设置ListView的布局参数
        listView.setLayoutParams(params);
    }

    public static Object getServiceReturn(Message msg) throws Exception {
        // Any arg1 other than basicConstant.Service_Success marks a failure, and the text of obj
        // becomes the exception message; otherwise obj is the payload.
        if (msg.arg1 != basicConstant.Service_Success)  throw new Exception(msg.obj.toString());
        else  return msg.obj;
    }

    public static boolean compareDate(Date dateStart,Date dateEnd){
        Calendar calendar1=Calendar.getInstance();
        Calendar calendar2=Calendar.getInstance();
        calendar1.setTime(dateStart);
        calendar2.setTime(dateEnd);
        // True only when dateStart is strictly later than dateEnd; equal dates give false.
        return calendar1.compareTo(calendar2)>0?true:false;
    }

    public static void showSoftInput(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so it hides the keyboard if it is already
        // showing.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void hideSoftInput(Activity activity,EditText editText){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
    }

    public static void enter(EditText editText){
        // A down event followed by an up event reaches the EditText's key handling as one full
        // Enter press.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_ENTER));
    }

    public static String formatMinutes(long minutes) {
        // For example, 1501 minutes give day 1, hours 1 and m 1, which prints "1天1小时1分". For 1441
        // the zero hours still print, as "1天0小时1分", because days and minutes are both present.
        int day=(int)(minutes/1440L);
        int houres=(int)((minutes%1440L)/60L);
        int m=(int)(minutes%60L);

        StringBuilder sb=new StringBuilder();

        if(day>0){
            sb.append(day).append("天");
        }
        if(houres>0||(day>0&&m>0))
            sb.append(houres).append("小时");
        if(m>0)
            sb.append(m).append("分");

        // Zero and negative counts leave the builder empty and fall through to this.
        if(sb.length()==0) return "0分";
        return sb.toString();
    }

    public static boolean containsFourConsecutiveSame(String str) {
        if (str == null || str.length() < 4) {
            return false;
        }

        for (int i = 0; i <= str.length() - 4; i++) {
            char c1 = str.charAt(i);

            // A run that starts with a character other than a letter or digit is ignored, so
            // "ab1111" gives true but "----" gives false.
            if (!Character.isLetterOrDigit(c1)) {
                continue;
            }

            char c2 = str.charAt(i + 1);
            char c3 = str.charAt(i + 2);
            char c4 = str.charAt(i + 3);

            if (c1 == c2 && c1 == c3 && c1 == c4) {
                return true;
            }
        }
        return false;
    }
}
