/*
 * Draws one month as a 6-by-7 grid of day numbers, marks dates from caller-supplied lists with
 * bitmaps, and lets a tap select a day. init sets today, the selection and the shown month. onDraw
 * asks DateUtils for 42 dates around the shown month, stores them in mDays and paints them, and a
 * tap is mapped back to a cell of that same mDays. Month navigation changes mViewDate and copies
 * it into the selection. Months are 0-based inside, while the listener and GetSelectDate get
 * 1-based months.
 */
package yesss.affair.View.Public;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import yesss.affair.Common.Entity.Common.CalendarDate;
import yesss.affair.Common.Function.DateUtils;
import yesss.affair.R;

/**
 * 日历控件
 */
public class CalendarView extends View {

    //行/列数
    private static final int NUM_COLUMNS = 7;
    private static final int NUM_ROWS = 6;
    //绘制相关
    private Paint mPaint;
    private int mBgColor = Color.parseColor("#F7F7F7");
    private int mDayNotCurrentMonthColor = Color.parseColor("#CBCBCB");
    private int mDayNormalColor = Color.BLACK;
    private int mDayCurrentColor = Color.BLUE;
    private int mDaySundayColor = Color.parseColor("#8b0000");//暗红色
    /**
     * Size in sp; onDraw multiplies it by scaledDensity to get pixels.
     */
    private int mDayTextSize = 16;
    //公历当天日期
    private CalendarDate mCurrentDate;
    //自定义控件当前年月日
    private CalendarDate mViewDate;
    //自定义控件中选中的年月日
    private CalendarDate mSelectDate;
    //自己选的日期
    private List<String> mLstAffairDates = new ArrayList<>();
    /**
     * Both lists hold yyyyMMdd strings, compared against what getDateFormat builds.
     */
    private List<String> mLstDiaryDates = new ArrayList<>();
    private Bitmap mBgAffair,mBgDiary;
    private DisplayMetrics mMetrics;
    private Bitmap mBgSelect;
    private int mColumnSize,mRowSize;
    private boolean mClickable = true;
    private int downX = 0;
    private int downY = 0;

    /**
     * Grid from the last onDraw; onClick reads it, so it is null until the first draw.
     */
    private CalendarDate[][] mDays;
    private OnClickListener mListener;

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mMetrics = getResources().getDisplayMetrics();
        mPaint = new Paint();
        Calendar c = Calendar.getInstance();
        mCurrentDate = new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // setSelYTD and setViewYTD copy the date, so selection and shown month are separate
        // objects and later changes to one do not move the other.
        setSelYTD(mCurrentDate);
        setViewYTD(mCurrentDate);
        mBgAffair = themeMgr.getSelectDay(this);
        mBgDiary = BitmapFactory.decodeResource(this.getResources(), R.mipmap.bg_diary);
        mBgSelect = BitmapFactory.decodeResource(this.getResources(), R.mipmap.bg_select);
    }

    /**
     * 仅在窗口有焦点时重绘
     */
    @Override
    public void invalidate() {
        // While the window lacks focus no redraw is queued; setDate calls super.invalidate to get
        // past this check.
        if (!hasWindowFocus()) {
            return ;
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initSize();
        mPaint.setColor(mBgColor);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint);
        int row, column;
        // Rebuilt on every draw so taps always map to the dates now on screen.
        mDays = new CalendarDate[NUM_ROWS][NUM_COLUMNS];
        // 绘制公历日
        mPaint.setTextSize(mDayTextSize * mMetrics.scaledDensity);
        Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        mPaint.setTypeface(typeface);
        //获取本月及上月、下月日期
        List<CalendarDate> calendarDates = DateUtils.getDaysInCalendar(mViewDate.year, mViewDate.month, NUM_COLUMNS * NUM_ROWS);
        Rect rec = new Rect();
        new Paint().getTextBounds("S",0,1,rec);
        int textWidth = 0;
        for (int i = 0; i < NUM_COLUMNS * NUM_ROWS; i++) {
            // Example with width 700: mColumnSize is 100, and i = 9 gives row 1, column 2, so
            // bgLeft is 200 + 50 minus half the bitmap width.
            column = i % NUM_COLUMNS;
            if(i >= NUM_COLUMNS){
                row = i / NUM_COLUMNS;
            }else{
                row = 0;
            }
            // 获取日期
            String day = String.valueOf(calendarDates.get(i).day);
            mDays[row][column] = calendarDates.get(i);
            textWidth = rec.width()*day.length()-1;
            int textX = mColumnSize * column + (mColumnSize / 2 - textWidth);
            int textY = mRowSize * row + (mRowSize - rec.height()) / 2;
            int bgLeft = mColumnSize * column+mColumnSize / 2-mBgSelect.getWidth()/2;
            int bgTop = mRowSize * row + (mRowSize - rec.height()) / 2- (mRowSize - rec.height()) / 2;
            // Color is picked in order: grey outside the shown month, else dark red in column 0,
            // else black. Today then overrides with blue.
            if (mDays[row][column].month == mViewDate.month) {
                if (column == 0) {
                    // 周日
                    mPaint.setColor(mDaySundayColor);
                } else {
                    mPaint.setColor(mDayNormalColor);
                }
            } else {
                // 不属于当前月的（上月或下月），颜色置为浅灰色
                mPaint.setColor(mDayNotCurrentMonthColor);
            }
            // 判断是否当天日期，是的话就置为蓝色，覆盖上面的色值
            if (mDays[row][column].month == mCurrentDate.month && mDays[row][column].year == mCurrentDate.year && mDays[row][column].day == mCurrentDate.day) {
                mPaint.setColor(mDayCurrentColor);
            }
            //标记自己选的日期
            if(mLstAffairDates.contains(getDateFormat(mDays[row][column]))){
                canvas.drawBitmap(mBgAffair,bgLeft,bgTop,mPaint);
            }
            if(mLstDiaryDates.contains(getDateFormat(mDays[row][column]))){
                canvas.drawBitmap(mBgDiary,bgLeft,bgTop,mPaint);
            }
            //被点中的日期
            if (mDays[row][column].month == mSelectDate.month && mDays[row][column].year == mSelectDate.year && mDays[row][column].day == mSelectDate.day) {
                canvas.drawBitmap(mBgSelect, bgLeft, bgTop,mPaint);
            }
            canvas.drawText(day, textX, textY, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!mClickable) {
                    // Returning true still consumes the event. The tap is only kept from changing
                    // the selection or calling the listener.
                    return true;
                }
                int upX = (int) event.getX();
                int upY = (int) event.getY();
                performClick();
                onClick(upX, upY);
                break;
        }
        // Returning true for ACTION_DOWN is what makes the view receive the matching ACTION_UP.
        return true;
    }

    private void onClick(int x, int y) {
        try {
            // A tap at y equal to the height gives row 6, and a tap before layout divides by zero.
            // The resulting exception is swallowed below, so the selection stays unchanged.
            int row = y/mRowSize;
            int column = x/mColumnSize;
            setSelYTD(mDays[row][column]);
            invalidate();
            if (mListener != null) {
                // The month is converted to 1-based before it reaches the listener.
                mListener.onClickDateListener(mSelectDate.year, mSelectDate.month+1, mSelectDate.day);
            }
        } catch (Exception ignored) {}
    }

    private void initSize () {
        mColumnSize = getWidth() / NUM_COLUMNS;
        mRowSize = getHeight() / NUM_ROWS;
    }

    /**
     * 设置需标记的事务日期（yyyyMMdd）
     */
    public void setAffairDate(List<String> strings){
        // The caller's list is kept by reference, so later edits to it show at the next draw. No
        // redraw is requested here.
        this.mLstAffairDates = strings;
    }

    public void setDiaryDate(List<String> strings){
        this.mLstDiaryDates = strings;
    }


    public void setSelYTD(CalendarDate date){
        mSelectDate = new CalendarDate(date.year,date.month,date.day);
    }


    public void setViewYTD(CalendarDate date){
        // The day is pinned to 1, so only year and month of the argument matter.
        mViewDate = new CalendarDate(date.year,date.month,1);
    }

    /**
     * 设置显示日期并选中该日期
     */
    public void setDate(int year, int month, int day) {
        mViewDate.year = year;
        mViewDate.month = month;
        mViewDate.day = day;
        // The selection is copied from the shown date, so the day passed in here becomes the
        // selected day.
        setSelYTD(mViewDate);
        requestFocus();
        super.invalidate();
    }

    /**
     * 进入上个月
     */
    public void setLastMonth() {
        // January to December keeps the day unchanged, since both months have 31 days.
        if (mViewDate.month == 0) {
            mViewDate.year--;
            mViewDate.month = 11;
        } else if(DateUtils.getMonthDays(mViewDate.year, mViewDate.month) == mViewDate.day){
            mViewDate.month--;
            mViewDate.day = DateUtils.getMonthDays(mViewDate.year, mViewDate.month);
        }else{
            mViewDate.month--;
            // Any other day is clamped. Day 30 moving into a 28-day month becomes 28.
            mViewDate.day = Math.min(mViewDate.day, DateUtils.getMonthDays(mViewDate.year, mViewDate.month));
        }
        setSelYTD(mViewDate);
        invalidate();
    }

    /**
     * 进入下个月
     */
    public void setNextMonth() {
        if (mViewDate.month == 11) {
            mViewDate.year++;
            mViewDate.month = 0;
        } else if(DateUtils.getMonthDays(mViewDate.year, mViewDate.month) == mViewDate.day){
            mViewDate.month++;
            // Same end-of-month rule going forward. The last day of a 30-day month becomes day 31
            // of the next month when it has 31 days.
            mViewDate.day = DateUtils.getMonthDays(mViewDate.year, mViewDate.month);
        }else{
            mViewDate.month++;
            mViewDate.day = Math.min(mViewDate.day, DateUtils.getMonthDays(mViewDate.year, mViewDate.month));
        }
        setSelYTD(mViewDate);
        invalidate();
    }

    /**
     * 获得当前选择的年月
     */
    public String getDate() {
        // Month index 2 gives year plus "-03". Only year and month are returned, no day.
        if (mSelectDate.month + 1 < 10) {
            return mSelectDate.year + "-0" + (mSelectDate.month + 1);
        }
        return mSelectDate.year + "-" + (mSelectDate.month + 1);
    }

    /**
     * 获取当前选中日期
     */
    public CalendarDate GetSelectDate(){
        // Returns a copy with a 1-based month, unlike the internal 0-based fields.
        return new CalendarDate(mSelectDate.year,mSelectDate.month+1,mSelectDate.day);
    }

    /**
     * 获得当前显示的年月
     */
    public String getViewDate() {
        if (mViewDate.month + 1 < 10) {
            return mViewDate.year + "-0" + (mViewDate.month + 1);
        }
        return mViewDate.year + "-" + (mViewDate.month + 1);
    }


    private String getDateFormat(CalendarDate date) {
        int year = date.year;
        int month = date.month;
        int day = date.day;
        // Month index 8 and day 5 give year + "09" + "05", matching the yyyyMMdd strings in the
        // mark lists.
        String sMonth = month + 1 < 10 ? "0"+(month + 1) : String.valueOf(month + 1);
        String sDay = day<10 ? "0"+day : String.valueOf(day);
        return  year + sMonth + sDay;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Only the flag read in onTouchEvent is set. The base View setter is not called.
        this.mClickable = clickable;
    }

    public void setOnClickDate(OnClickListener listener) {
        this.mListener = listener;
    }

    public interface OnClickListener {
        void onClickDateListener(int year, int month, int day);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The bitmaps are recycled at detach, so a view attached again loads them again.
        if (mBgSelect.isRecycled()) {
            mBgAffair = themeMgr.getSelectDay(this);
            mBgDiary = BitmapFactory.decodeResource(this.getResources(), R.mipmap.bg_diary);
            mBgSelect = BitmapFactory.decodeResource(this.getResources(), R.mipmap.bg_select);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycling frees the pixel memory. Drawing a recycled bitmap throws, which is why
        // onAttachedToWindow reloads them.
        recyclerBitmap(mBgAffair);
        recyclerBitmap(mBgDiary);
        recyclerBitmap(mBgSelect);
    }

    private void recyclerBitmap(Bitmap bitmap)  {
        if(bitmap != null && !bitmap.isRecycled())  {
            bitmap.recycle();
        }
    }

}
