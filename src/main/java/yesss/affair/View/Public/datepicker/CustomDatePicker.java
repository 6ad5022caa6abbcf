/*
 * Wraps the platform DatePickerDialog. The constructor fixes the context, the callback and the
 * selectable range, and setCancelable can change how the dialog may be closed. Each show call
 * builds a fresh dialog from these settings, so changes affect only later calls.
 */
package yesss.affair.View.Public.datepicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

import yesss.affair.Service.Common.typeConvert;

/**
 * 日期选择：框架的 DatePickerDialog，可选范围 begin..end，选定后回调当天 0 点的时间戳。
 */
public class CustomDatePicker {

    public interface Callback {
        void onTimeSelected(long timestamp);
    }

    private final Context mContext;
    private final Callback mCallback;
    private final long mBeginTime;
    private final long mEndTime;
    /**
     * Read only when show builds a dialog, so setCancelable must be called before show.
     */
    private boolean mCancelable = true;

    public CustomDatePicker(Context context, Callback callback, long beginTimestamp, long endTimestamp) {
        mContext = context;
        mCallback = callback;
        mBeginTime = beginTimestamp;
        mEndTime = endTimestamp;
    }

    /** 是否允许点击屏幕或物理返回键关闭 */
    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    /** 调用方都传 false：本控件只选日期 */
    public void setCanShowPreciseTime(boolean canShowPreciseTime) {
    }

    /** 框架的日期控件没有此项 */
    public void setScrollLoop(boolean canLoop) {
    }

    /** 框架的日期控件没有此项 */
    public void setCanShowAnim(boolean canShowAnim) {
    }

    /** 以 yyyy-MM-dd 的日期打开(解析不了时为今天) */
    public void show(String dateStr) {
        Calendar c = Calendar.getInstance();
        // Parsing is left to typeConvert.ToDateTime, and the dialog opens on whatever day it
        // returns.
        c.setTime(typeConvert.ToDateTime(dateStr, "yyyy-MM-dd"));
        DatePickerDialog dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selected = Calendar.getInstance();
                // clear() zeroes the time fields, so the timestamp is local midnight of the chosen
                // day.
                selected.clear();
                // The dialog supplies a 0-based month, which is the form Calendar.set expects.
                selected.set(year, month, dayOfMonth);
                mCallback.onTimeSelected(selected.getTimeInMillis());
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Both bounds are epoch milliseconds; the picker will not select days outside them.
        dialog.getDatePicker().setMinDate(mBeginTime);
        dialog.getDatePicker().setMaxDate(mEndTime);
        dialog.setCancelable(mCancelable);
        dialog.show();
    }
}
