/*
 * Shows a calendar with two sets of fixed sample entries and lets the user move between months.
 * Moving works with the arrow buttons or with a horizontal fling. All touches on the activity go
 * to a GestureDetector. Its listener and the click handler call the same setLastMonth and
 * setNextMonth methods on the CalendarView. After each move they refresh the month label from
 * getViewDate.
 */
package yesss.affair.View;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yesss.affair.R;
import yesss.affair.View.Public.CalendarView;

public class frmTest extends AppCompatActivity implements View.OnClickListener {

    private CalendarView mCalendarView;
    private GestureDetector gestureDetector;

    private TextView mTextSelectMonth;
    private ImageButton mLastMonthView;
    private ImageButton mNextMonthView;

    private List<String> mDatas;
    private List<String> mDiaryDatas;


    /**
     * Only the horizontal distance between the fling's start and end decides the direction. A
     * rightward fling (x > 0) shows the previous month, a leftward one shows the next, and x == 0
     * changes nothing. The fling is always reported as consumed.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x = e2.getX() - e1.getX();
            float y = e2.getY() - e1.getY();

            if (x > 0) {
                mCalendarView.setLastMonth();
                mTextSelectMonth.setText(mCalendarView.getViewDate());
            } else if (x < 0) {
                mCalendarView.setNextMonth();
                mTextSelectMonth.setText(mCalendarView.getViewDate());
            }
            return true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_test);

        mTextSelectMonth = (TextView) findViewById(R.id.txt_select_month);
        mLastMonthView = (ImageButton) findViewById(R.id.img_select_last_month);
        mNextMonthView = (ImageButton) findViewById(R.id.img_select_next_month);

        mCalendarView = (CalendarView) findViewById(R.id.calendarView);
        mLastMonthView.setOnClickListener(this);
        mNextMonthView.setOnClickListener(this);
        // initData must run before the two setters below, since the lists are null until it
        // creates them.
        initData();

        mCalendarView.setAffairDate(mDatas);
        mCalendarView.setDiaryDate(mDiaryDatas);

        mCalendarView.setOnClickDate(new CalendarView.OnClickListener() {
            @Override
            public void onClickDateListener(int year, int month, int day) {

            }
        });

        // The detector is built from the listener field, which is already initialised before
        // onCreate runs.
        gestureDetector = new GestureDetector(this, onGestureListener);
        // The label starts from getDate. Later updates use getViewDate.
        mTextSelectMonth.setText(mCalendarView.getDate());
    }

    /**
     * Fills the two lists with fixed strings. The first goes to setAffairDate and the second to
     * setDiaryDate. Some strings appear in both lists.
     */
    private void initData() {
        mDatas = new ArrayList<>();
        mDatas.add("20160801");
        mDatas.add("20161202");
        mDatas.add("20160803");
        mDatas.add("20160816");
        mDatas.add("20160817");
        mDatas.add("20160826");
        mDatas.add("20161207");
        mDatas.add("20161208");
        mDatas.add("20161209");
        mDatas.add("20160911");
        mDatas.add("20161216");
        mDatas.add("20170102");
        mDatas.add("20161129");

        mDiaryDatas = new ArrayList<>();
        mDiaryDatas.add("20161208");
        mDiaryDatas.add("20161209");
        mDiaryDatas.add("20161215");
        mDiaryDatas.add("20161216");
        mDiaryDatas.add("20161217");
    }

    @Override
    public void onClick(View v) {
        // Both arrow buttons follow the same steps as a fling: move the calendar, then copy
        // getViewDate into the label.
        switch (v.getId()) {
            case R.id.img_select_last_month :
                mCalendarView.setLastMonth();
                mTextSelectMonth.setText(mCalendarView.getViewDate());
                break ;
            case R.id.img_select_next_month :
                mCalendarView.setNextMonth();
                mTextSelectMonth.setText(mCalendarView.getViewDate());
                break ;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event reaching the activity goes to the detector, and its result is returned
        // as whether the event was handled.
        return gestureDetector.onTouchEvent(event) ;
    }
}
