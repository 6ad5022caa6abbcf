/*
 * Drives the app's main screen: a month calendar marked with days that have affairs or diary
 * entries, a list of the selected day's affairs, and a list of open goals plus undated to-dos.
 * Each resume runs ReFresh in the background, and its completion calls RefreshSelectDate on the UI
 * thread; the first resume also initialises the database, loads the user's settings into
 * loginInfo, raises a once-a-day bell notification and starts an update check. RefreshSelectDate
 * queries the DB managers and expands recurring affairs into single occurrences with
 * GetAffairInDataRange, which rewrites each input item's BeginDate and returns trimmed copies made
 * by GetClone. Month changes from the buttons, swipes, the date picker or the jump to today all
 * end in RefreshSelectDate(true). Private items and the diary open only after a password prompt,
 * unless a password was accepted with the no-password flag within the last ten minutes.
 */
package yesss.affair.View;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.DB.DBAffairTypeManager;
import yesss.affair.Common.DB.DBDiaryManager;
import yesss.affair.Common.DB.DBGoalManager;
import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.DB.DataCommon;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.Common.CalendarDate;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.Common.messageResult;
import yesss.affair.Common.Entity.Diary;
import yesss.affair.Common.Entity.GetVersionResult;
import yesss.affair.Common.Entity.Goal;
import yesss.affair.Common.Entity.User;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.JsonUtil;
import yesss.affair.Common.Function.LunarSolarConverter;
import yesss.affair.Common.Function.SPUtil;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.Common.Function.listAdspter;
import yesss.affair.Common.NongLi.Lunar;
import yesss.affair.R;
import yesss.affair.Service.Common.DayOfWeekConverter;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.CalendarView;
import yesss.affair.View.Public.basicActivity;
import yesss.affair.View.Public.datepicker.CustomDatePicker;
import yesss.affair.View.Public.frmAnswerPassword;
import yesss.affair.View.Public.frmDownloadApk;
import yesss.affair.View.Setting.frmSystemSetting;

/**
 * toastMsg, alertMsg and answerDialog are inherited rather than defined here; every message and
 * confirmation on this screen goes through them.
 */
public class frmMain extends basicActivity {
    private CalendarView mCalendarView;
    private TextView tvSelectMonth, txtCurrentData, txtCurrentOldData;
    ListView listViewAffair, listViewTodo;
    DBAffairManager objDBAffair = new DBAffairManager();
    DBGoalManager objDBGoal = new DBGoalManager();
    DBDiaryManager objDBDiary = new DBDiaryManager();
    DBAffairTypeManager objDBAffairType = new DBAffairTypeManager();
    DBUserManager objDBUser = new DBUserManager();
    /**
     * Set only by RefreshSelectDate from the calendar view; the diary and new-affair buttons, list
     * launches and the month picker's start value all read it.
     */
    private CalendarDate mSelectDate;
    private GestureDetector gestureDetector;
    /**
     * Time of the last Back press that showed the exit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    private long mExitTime;
    /**
     * Cleared on the first onResume, so database init, user loading and the update check run once
     * per activity instance.
     */
    boolean IsFirstRun = true;
    ProgressBar downloadProgressBar;
    /**
     * Time the last background cloud download started; onPostExecute starts another only after
     * more than 60 minutes have passed since it.
     */
    Date proDownloadDate = typeConvert.GetDate(-1);
    /**
     * Time of the last password acceptance made with the no-password flag; while fewer than 10
     * minutes have passed since it, the diary and private items open without a prompt.
     */
    Date tenMiniuteDate = typeConvert.GetDate(-1);
    /**
     * Carries a value from a handler into the dialog callback it shows: a tapped item's id in
     * listCallBack, the download address in CheckUpdateCallBack. Both write this one field, so it
     * holds whichever was set last.
     */
    String temp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only wires views and listeners; data is loaded later, when onResume runs ReFresh, so
        // mSelectDate is still unset when this method returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_main);

        // SHOW_WELCOME defaults to true when unset, so the splash is started on top of this
        // activity, which still finishes its own setup underneath.
        if(SPUtil.getBoolean(this,SPUtil.SHOW_WELCOME, true))
        {
            Intent splashIntent = new Intent(this, frmSplash.class);
            startActivity(splashIntent);
        }

        tvSelectMonth = (TextView) findViewById(R.id.txt_select_month);
        txtCurrentData = (TextView) findViewById(R.id.txtCurrentData);
        txtCurrentOldData = (TextView) findViewById(R.id.txtCurrentOldData);


        mCalendarView = (CalendarView) findViewById(R.id.calendarView);
        listViewAffair = (ListView) findViewById(R.id.listAffair);
        listViewTodo = (ListView)findViewById(R.id.listTodo);

        // Swipes on the calendar reach onGestureListener through this detector, via the touch
        // listener set below.
        gestureDetector = new GestureDetector(this, onGestureListener);
        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);

        tvSelectMonth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CustomDatePicker customDatePicker1 = initDatePicker((TextView) v);
                // The picker opens at the shown month plus the selected day padded to two digits,
                // forming a yyyy-MM-dd string; a day of 5 adds "-05".
                customDatePicker1.show(tvSelectMonth.getText().toString() + "-" + String.format("%02d", mSelectDate.day));

            }
        });



        mCalendarView.setOnClickDate(new CalendarView.OnClickListener() {
            @Override
            public void onClickDateListener(int year, int month, int day) {
                // A tap changes only the selected day, so the month's marks are kept and only the
                // day's details and lists are reloaded.
                RefreshSelectDate(false);

            }
        });

        mCalendarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Both lists share one handler, which tells affairs from goals by the key stored with each
        // row.
        listViewAffair.setOnItemClickListener(listCallBack);
        listViewTodo.setOnItemClickListener(listCallBack);
    }

    /**
     * Builds a month picker that spans 50 years before and after now; choosing a time writes its
     * yyyy-MM form into the given text view, moves the calendar to that date and reloads marks and
     * lists.
     */
    private CustomDatePicker initDatePicker(final TextView editText) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -50);
        long beginTimeStamp = c.getTimeInMillis();
        // Going back 50 years and then forward 100 leaves c 50 years ahead of now, which gives the
        // picker's end bound.
        c.add(Calendar.YEAR, 100);
        long endTimeStamp = c.getTimeInMillis();

        CustomDatePicker customDatePicker1 = new CustomDatePicker(this, new CustomDatePicker.Callback() {
            @Override
            public void onTimeSelected(long timestamp) {
                Date date = new Date(timestamp);
                editText.setText(DateFormat.format("yyyy-MM", date));
                Calendar c = Calendar.getInstance();
                c.setTime(date);

                // Calendar.MONTH is zero-based; setDate gets the same zero-based month here as in
                // CurrentData_Click.
                mCalendarView.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                RefreshSelectDate(true);
            }
        }, beginTimeStamp, endTimeStamp);


        customDatePicker1.setCancelable(false);
        customDatePicker1.setCanShowPreciseTime(false);
        customDatePicker1.setScrollLoop(false);
        customDatePicker1.setCanShowAnim(false);
        return customDatePicker1;
    }

    /**
     * Treats a fling as month navigation along its dominant axis and ignores moves shorter than
     * 150 pixels. A drag of 200 right and 40 down goes to the previous month; one of 30 sideways
     * and 120 up is ignored.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x = e2.getX() - e1.getX();
            float y = e2.getY() - e1.getY();

            float absX = Math.abs(x);
            float absY = Math.abs(y);

            if (absX > absY) {
                // 水平方向滑动
                if (absX < 150) return true;
                //向右侧滑
                if (x > 0) {
                    SelectLastMonth_Click(null);
                }
                //向左侧滑
                else if (x < 0) {
                    SelectNextMonth_Click(null);
                }
            } else {
                // 垂直方向滑动
                if (absY < 150) return true;
                //向下滑
                if (y > 0) {
                    SelectLastMonth_Click(null);
                }
                //向上滑
                else if (y < 0) {
                    SelectNextMonth_Click(null);

                }
            }

            // Returning true marks every fling as handled, including the short ones that were
            // ignored.
            return true;
        }
    };


    @Override
    protected void onResume() {
        // Runs each time the activity returns to the front, so coming back from an editor screen
        // reloads the calendar and lists through ReFresh.
        super.onResume();

        if (this.IsFirstRun) {
            this.IsFirstRun = false;

            try {
                // The installed version name is stored in loginInfo first, because both update
                // handlers compare against it and return early when it is empty.
                loginInfo.Version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                Cloud objCloud = new Cloud(frmMain.this);
                objCloud.IsRunAtBackground = true;
                // Any failure while reading the version or starting the check is dropped, so the
                // data load below still runs.
                objCloud.CheckUpdateV2(loginInfo.Version, CheckUpdateV2CallBack);
            } catch (Exception ex) {

            }


            // "init" makes ReFresh set up the database and load the user before the first refresh;
            // later resumes pass an empty argument and skip that work.
            new ReFresh().execute("init");
        } else {
            new ReFresh().execute("");
        }

    }


    public void CurrentData_Click(View v) {
        // Asks for confirmation, then moves the calendar to today and reloads it; the month label
        // is read back from the calendar view rather than built from the date.
        answerDialog("回到当前时间?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar c = Calendar.getInstance();
                mCalendarView.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                tvSelectMonth.setText(mCalendarView.getViewDate());

                RefreshSelectDate(true);

            }
        });

    }

    public void SelectLastMonth_Click(View v) {
        // Used by the previous-month button and by right or downward swipes; the label and marks
        // follow the calendar view's new month.
        mCalendarView.setLastMonth();
        tvSelectMonth.setText(mCalendarView.getViewDate());
        RefreshSelectDate(true);
    }

    public void SelectNextMonth_Click(View v) {
        // Used by the next-month button and by left or upward swipes, mirroring
        // SelectLastMonth_Click.
        mCalendarView.setNextMonth();
        tvSelectMonth.setText(mCalendarView.getViewDate());
        RefreshSelectDate(true);
    }

    public void btnAddGoal_Click(View v) {
        try {
            Intent setting = new Intent(this, frmGoal.class);
            startActivity(setting);
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void btnDiary_Click(View v) {
        // Opens the diary for the selected day, passed as the "date" extra, after the ten-minute
        // password rule. The answer is compared trimmed and lower-cased against
        // loginInfo.PassWord, which ReFresh loads on the first resume, so " Abc" matches "abc".
        try {

            // Counts whole minutes since tenMiniuteDate by integer division; 9 minutes 59 seconds
            // gives 9 and skips the prompt, while exactly 10 minutes asks for the password.
            if ((typeConvert.GetDate(0).getTime() - tenMiniuteDate.getTime()) / (1000 * 60) < 10) {
                Intent setting = new Intent(this, frmDiary.class);
                //将选取的日期传递到下一个页面
                setting.putExtra("date", mSelectDate.GetString());
                startActivity(setting);
            } else {
                frmAnswerPassword frmAnswerPassword = new frmAnswerPassword(frmMain.this, new frmAnswerPassword.OnEditInputFinishedListener() {
                    @Override
                    public void editInputFinished(String answer, Boolean noPasswordFlg) {
                        if (loginInfo.PassWord.toLowerCase().trim().equals(answer.toLowerCase().trim())) {
                            if (noPasswordFlg) {
                                // The ten-minute window restarts only when the no-password option
                                // was chosen; a plain correct answer opens the diary just this
                                // once.
                                tenMiniuteDate = typeConvert.GetDate(0);
                            }
                            Intent setting = new Intent(frmMain.this, frmDiary.class);
                            //将选取的日期传递到下一个页面
                            setting.putExtra("date", mSelectDate.GetString());
                            startActivity(setting);
                        } else {
                            toastMsg("密码错误");
                        }
                        return;
                    }
                });

                // A fresh EditText is given as the dialog's view, and taps outside the dialog
                // cannot dismiss it.
                frmAnswerPassword.setView(new EditText(frmMain.this));
                frmAnswerPassword.setCanceledOnTouchOutside(false);
                frmAnswerPassword.show();
            }
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }


    public void btnAddAffair_Click(View v) {
        // Starts the affair editor with only the selected day, while listCallBack opens the same
        // screen with an "id" extra.
        try {
            Intent setting = new Intent(this, frmAffair.class);
            //将选取的日期传递到下一个页面
            setting.putExtra("date", mSelectDate.GetString());
            startActivity(setting);
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void btnSetting_Click(View v) {
        try {
            Intent setting = new Intent(this, frmSystemSetting.class);
            startActivity(setting);
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void btnAbout_Click(View v) {
        try {
            Intent setting = new Intent(this, frmAbout.class);
            startActivity(setting);
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first Back press shows a hint and records the time; a second within 2000 ms ends the
        // whole process with System.exit(0). Held-key repeats fail the repeat-count test, and
        // other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                toastMsg("再按一次退出");
                mExitTime = System.currentTimeMillis();
            } else {
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void RefreshSelectDate(boolean refreshCalendar) {
        // Reads the selected day from the calendar, shows its solar and lunar dates and fills both
        // lists. With refreshCalendar true it also reloads the marks for an 84-day window, 42 days
        // either side of the selected day. Any query failure ends in one alert and leaves the
        // lists that were not yet reset unchanged.
        mSelectDate = mCalendarView.GetSelectDate();

        // When the selected day is today, the marks saved by the last full refresh of today are
        // applied at once; a full refresh later in this method replaces them.
        if (typeConvert.getDateFormat_short(typeConvert.GetDate(0)).equals(mSelectDate.GetString())) {
            String todayJson = SPUtil.getString(this,"TODAY_View","");
            if(!todayJson.isEmpty()){
            try {
                List<String> dateList = (List<String>) JsonUtil.jsonToObject(todayJson, ArrayList.class);
                if (dateList != null && dateList.size()>0) {
                    mCalendarView.setAffairDate(dateList);
                    mCalendarView.invalidate();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCalendarView.invalidate();
                        }
                    }, 100);
                }
            }
            catch (Exception ex){
                toastMsg(ex.getMessage());
            }
            }
        }

        txtCurrentData.setText(mSelectDate.GetString());

        Calendar c = Calendar.getInstance();
        // The selected day is parsed back into a Calendar so that Lunar can build the lunar-date
        // text.
        c.setTime(typeConvert.ToDateTime(mSelectDate.GetString(), "yyyy-MM-dd"));
        txtCurrentOldData.setText(new Lunar(c).toString());

        List<String> affairDateList = new ArrayList<>();
        try {
            List<Affair> affairList = new ArrayList<Affair>();

            if (refreshCalendar) {
                List<M_Condition> conditionList = new ArrayList<M_Condition>();
                conditionList.add(new M_Condition("IsNeedDate", 1));
                conditionList.add(new M_Condition("a.Status", 0));
                // Dated affairs with status 0 are fetched for the ±42-day window and then expanded
                // below into one entry per occurrence, so a daily affair gives a mark on each of
                // its days.
                affairList = objDBAffair.GetAffairList(conditionList, commonFun.AddDay(mSelectDate.GetDate(), -42), commonFun.AddDay(mSelectDate.GetDate(), 42), "");

                List<M_Condition> conditionDiaryList = new ArrayList<M_Condition>();
                conditionDiaryList.add(new M_Condition("Status", 0));
                // The two CreateDate bounds limit the diary query to the same ±42-day window as
                // the affairs, both ends included.
                M_Condition m_conditiondate1 = new M_Condition("CreateDate", mSelectDate.GetString(-42), M_Condition.EnumType.MoreThanAndEqu);
                m_conditiondate1.IsDate = true;
                M_Condition m_conditiondate2 = new M_Condition("CreateDate", mSelectDate.GetString(42), M_Condition.EnumType.LessThanAndEqu);
                m_conditiondate2.IsDate = true;
                conditionDiaryList.add(m_conditiondate1);
                conditionDiaryList.add(m_conditiondate2);
                List<Diary> diaryList = objDBDiary.GetDiaryList(conditionDiaryList, "");

                //显示日历上的处理内容
                affairList = GetAffairInDataRange(affairList, commonFun.AddDay(mSelectDate.GetDate(), -42), commonFun.AddDay(mSelectDate.GetDate(), 42));

                affairDateList = new ArrayList<String>();
                for (Affair item : affairList) {
                    // Marks are keyed as yyyyMMdd strings; several occurrences on one day add
                    // repeated strings to the list.
                    affairDateList.add(typeConvert.getDateFormat(item.BeginDate, "yyyyMMdd"));
                }

                List<String> diaryDateList = new ArrayList<String>();
                for (Diary item : diaryList) {
                    diaryDateList.add(typeConvert.getDateFormat(item.CreateDate, "yyyyMMdd"));
                }

                mCalendarView.setAffairDate(affairDateList);
                mCalendarView.setDiaryDate(diaryDateList);
                mCalendarView.invalidate();
                //延时再刷新一次日历
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCalendarView.invalidate();
                    }
                }, 2000);

            }

            //列出当前处理
            List<M_Condition> conditionList = new ArrayList<M_Condition>();
            conditionList.add(new M_Condition("IsNeedDate", 1));
            conditionList.add(new M_Condition("a.Status", 0));
            // The day's list spans the selected day from 00:00:00 to 23:59:59, and expanding over
            // that same range keeps a recurring affair only if one of its occurrences lands on
            // this day.
            List<Affair> dayAffairList = objDBAffair.GetAffairList(conditionList, typeConvert.ToDateTime(mSelectDate.GetString() + " 00:00:00"), typeConvert.ToDateTime(mSelectDate.GetString() + " 23:59:59"), " order by b.TypeOrder");
            dayAffairList = GetAffairInDataRange(dayAffairList, typeConvert.ToDateTime(mSelectDate.GetString() + " 00:00:00"), typeConvert.ToDateTime(mSelectDate.GetString() + " 23:59:59"));

            //列出不需要日期的待办处理
            List<M_Condition> todoConditionList = new ArrayList<M_Condition>();
            todoConditionList.add(new M_Condition("CycleType", 0));
            todoConditionList.add(new M_Condition("IsNeedDate", 0));
            todoConditionList.add(new M_Condition("a.Status", 0));
            // Undated, non-repeating affairs with status 0 form the to-do list whatever day is
            // selected, ordered by type order and then by name.
            List<Affair> todoAffairList = objDBAffair.GetAffairList(todoConditionList, " order by b.TypeOrder,a.AffairName");

            //显示未完成的目标
            List<M_Condition> conditionListGoal = new ArrayList<M_Condition>();
            conditionListGoal.add(new M_Condition("Status", 0));
            List<Goal> goalList = objDBGoal.GetGoalList(conditionListGoal, "");

            //显示当前处理
            List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();

            for (Affair item : dayAffairList) {
                // Decorations are written into the objects held by the rows, and each refresh
                // fetches fresh objects, so a name is never decorated twice.
                affairProcess(item);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("image", R.drawable.list);
                map.put("mainContent", item.AffairName);
                map.put("textColor", item.Color);
                // Key "0" marks an affair for listCallBack; goal rows use "1".
                map.put("selectObject", new keyValue("0", item));
                listItem.add(map);
            }
            listViewAffair.setAdapter(new listAdspter(this, listItem));
            commonFun.fixListViewHeight(listViewAffair);

            List<Map<String, Object>> todoListItem = new ArrayList<Map<String, Object>>();

            // Goals are listed ahead of the undated affairs in the to-do list.
            for (Goal goal : goalList) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("image", R.drawable.goal48);
                map.put("mainContent", goal.Name);
                map.put("selectObject", new keyValue("1", goal));
                todoListItem.add(map);
            }

            for (Affair item : todoAffairList) {
                affairProcess(item);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("image", R.drawable.list);
                map.put("mainContent", item.AffairName);
                map.put("textColor", item.Color);
                map.put("selectObject", new keyValue("0", item));
                todoListItem.add(map);
            }
            listViewTodo.setAdapter(new listAdspter(this, todoListItem));
            commonFun.fixListViewHeight(listViewTodo);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }

        // Saved only when the marks were reloaded above. It is what the today branch above reads
        // on the next refresh.
        if (refreshCalendar && typeConvert.getDateFormat_short(typeConvert.GetDate(0)).equals(mSelectDate.GetString())) {
            try {
                // Serialisation or save errors are swallowed, so they never reach the user.
                SPUtil.putString(this,"TODAY_View",JsonUtil.objectToJson(affairDateList));
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取时间区间内处理事件
     *
     * @param oldDataList
     * @param pStartDate
     * @param pEndDate
     * @return
     */
    private List<Affair> GetAffairInDataRange(List<Affair> oldDataList, Date pStartDate, Date pEndDate) {
        // Expands each affair into its occurrences between pStartDate and pEndDate. CycleType 0
        // passes through unchanged, 1 steps by CycleCount days, 2 tests each day against WeekList,
        // 4 finds the day matching the yearly month and day, and any other type tests each day
        // against DayList. Each input item's BeginDate is overwritten during the walk, and the
        // results are GetClone copies that each hold one occurrence date.
        List<Affair> result = new ArrayList<Affair>();
        for (Affair item : oldDataList) {
            //如果为不重复信息则显示
            if (item.CycleType == 0) {
                result.add(item);
            }
            //按天事务
            else if (item.CycleType == 1) {
                // A daily affair with a step of 1 that began before the window jumps straight to
                // the window start, but only for windows longer than 24 hours; in a one-day window
                // it steps forward from its own BeginDate instead.
                if (pStartDate.getTime() > item.BeginDate.getTime() && item.CycleCount == 1 && commonFun.GetDateDiffHoure(pStartDate, pEndDate) > 24) {
                    item.BeginDate = pStartDate;
                }
                do {
                    Calendar selectDate = Calendar.getInstance();
                    selectDate.setTime(item.BeginDate);
                    Calendar oldDate = Calendar.getInstance();
                    oldDate.setTime(pStartDate);

                    // Whole days from the window start to the candidate, truncated toward zero by
                    // integer division; 36 hours gives 1.
                    int intervalDate = (int) ((selectDate.getTimeInMillis() - oldDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
                    //循环间隔至少为1天
                    if (item.CycleCount <= 0) {
                        item.CycleCount = 1;
                    }

                    //不在区间内的记录不显示
                    if (intervalDate < 0 || intervalDate > 83) {
                        // Offsets 0 to 83 span 84 days, the ±42-day calendar window. A candidate
                        // outside it advances one step, and continue jumps to the while test, so a
                        // candidate at or past pEndDate ends the walk.
                        item.BeginDate = commonFun.AddDay(item.BeginDate, item.CycleCount);
                        continue;
                    }
                    // A candidate past the affair's own EndDate ends the walk for this item.
                    if (item.BeginDate.getTime() > item.EndDate.getTime()) {
                        break;
                    }
                    // A copy is stored because item.BeginDate changes again on the next line.
                    result.add(GetClone(item));
                    item.BeginDate = commonFun.AddDay(item.BeginDate, item.CycleCount);

                } while (item.BeginDate.getTime() < pEndDate.getTime());
            }

            //按星期循环事务
            else if (item.CycleType == 2) {
                // Weekly items start from the later of their BeginDate and the window start, then
                // advance one day at a time.
                if (pStartDate.getTime() > item.BeginDate.getTime()) {
                    item.BeginDate = pStartDate;
                }
                do {
                    Calendar selectDate = Calendar.getInstance();
                    selectDate.setTime(item.BeginDate);
                    Calendar oldDate = Calendar.getInstance();
                    oldDate.setTime(pStartDate);

                    int intervalDate = (int) ((selectDate.getTimeInMillis() - oldDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));

                    //不在区间内的记录不显示
                    if (intervalDate < 0 || intervalDate > 83) {
                        item.BeginDate = commonFun.AddDay(item.BeginDate, 1);
                        continue;
                    }
                    if (item.BeginDate.getTime() > item.EndDate.getTime()) {
                        break;
                    }
                    // The Java day of week is converted to the app's numbering and looked up as
                    // text inside WeekList.
                    if (item.WeekList.indexOf(typeConvert.ToString(DayOfWeekConverter.convertJavaDayOfWeekToInt(selectDate.get(Calendar.DAY_OF_WEEK)))) > -1) {
                        result.add(GetClone(item));
                    }
                    item.BeginDate = commonFun.AddDay(item.BeginDate, 1);

                } while (item.BeginDate.getTime() < pEndDate.getTime());

            }
            //按年
            else if (item.CycleType == 4) {

                // Month and day come from the lunar form of BeginDate when IsNongLi is set and
                // from the solar date otherwise; Calendar.MONTH is zero-based, hence the +1.
                Calendar calendar = Calendar.getInstance();
                if (item.IsNongLi) {
                    calendar.setTime(LunarSolarConverter.SolarToLunar(item.BeginDate));
                } else {
                    calendar.setTime(item.BeginDate);
                }
                int affMonth = calendar.get(Calendar.MONTH) + 1;
                int affDay = calendar.get(Calendar.DAY_OF_MONTH);

                // The search restarts at the window start whatever the original year, because only
                // month and day have to match.
                item.BeginDate = pStartDate;

                do {
                    Calendar selectDate = Calendar.getInstance();
                    selectDate.setTime(item.BeginDate);
                    Calendar oldDate = Calendar.getInstance();
                    oldDate.setTime(pStartDate);

                    int intervalDate = (int) ((selectDate.getTimeInMillis() - oldDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));

                    //不在区间内的记录不显示
                    if (intervalDate < 0 || intervalDate > 83) {
                        item.BeginDate = commonFun.AddDay(item.BeginDate, 1);
                        continue;
                    }
                    if (item.BeginDate.getTime() > item.EndDate.getTime()) {
                        break;
                    }

                    int selectMonth = selectDate.get(Calendar.MONTH) + 1;
                    int selectDay = selectDate.get(Calendar.DAY_OF_MONTH);

                    if (item.IsNongLi) {
                        Calendar calendar2 = Calendar.getInstance();
                        // Lunar items compare each candidate's lunar month and day, so the solar
                        // date of the match moves from year to year.
                        calendar2.setTime(LunarSolarConverter.SolarToLunar(item.BeginDate));

                        selectMonth = calendar2.get(Calendar.MONTH) + 1;
                        selectDay = calendar2.get(Calendar.DAY_OF_MONTH);
                    }

                    if (affMonth == selectMonth && affDay == selectDay) {
                        result.add(GetClone(item));
                        // The walk stops at the first match, so a yearly item yields at most one
                        // occurrence per call.
                        break;
                    }
                    item.BeginDate = commonFun.AddDay(item.BeginDate, 1);
                } while (item.BeginDate.getTime() < pEndDate.getTime());
            }
            //按月
            else {
                //item.BeginDateは変更されるので、ここで設定しとく
                if (pStartDate.getTime() > item.BeginDate.getTime()) {
                    item.BeginDate = pStartDate;
                }

                // Types not handled above reach this branch and are treated as monthly: each day
                // in the window whose day of month appears in DayList is kept.
                do {
                    Calendar selectDate = Calendar.getInstance();
                    selectDate.setTime(item.BeginDate);
                    Calendar oldDate = Calendar.getInstance();
                    oldDate.setTime(pStartDate);

                    int intervalDate = (int) ((selectDate.getTimeInMillis() - oldDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));

                    //不在区间内的记录不显示
                    if (intervalDate < 0 || intervalDate > 83) {
                        item.BeginDate = commonFun.AddDay(item.BeginDate, 1);
                        continue;
                    }
                    if (item.BeginDate.getTime() > item.EndDate.getTime()) {
                        break;
                    }
                    int selectDay = selectDate.get(Calendar.DAY_OF_MONTH);
                    if (item.IsNongLi) {
                        Calendar calendar2 = Calendar.getInstance();
                        calendar2.setTime(LunarSolarConverter.SolarToLunar(item.BeginDate));
                        selectDay = calendar2.get(Calendar.DAY_OF_MONTH);
                    }

                    // DayList is searched for the day as two-digit text, so day 7 is looked up as
                    // "07".
                    if (item.DayList.indexOf(String.format("%02d", selectDay)) > -1) {

                        result.add(GetClone(item));
                    }
                    item.BeginDate = commonFun.AddDay(item.BeginDate, 1);
                } while (item.BeginDate.getTime() < pEndDate.getTime());
            }
        }
        return result;
    }

    private Affair GetClone(Affair item) {
        // Copies only the current occurrence date and the fields that the lists and listCallBack
        // read: name, colour, time and bell flags, begin time, id and private flag. Cycle and end
        // fields are not copied.
        Affair result = new Affair();
        result.BeginDate = item.BeginDate;
        result.AffairName = item.AffairName;
        result.Color = item.Color;
        result.IsNeedTime = item.IsNeedTime;
        result.IsNeedBell = item.IsNeedBell;
        result.BeginTime = item.BeginTime;
        result.Id = item.Id;
        result.IsPrivate = item.IsPrivate;

        return result;
    }

    private void affairProcess(Affair item) {
        // Decorates a timed affair's name in place. A bell adds a leading ★, and a four-character
        // BeginTime such as "0930" is appended as "[09:30]", so "Run" with a bell becomes
        // "★Run[09:30]". Untimed affairs and other BeginTime lengths are left unchanged.
        if (item.IsNeedTime) {
            if (item.IsNeedBell) {
                item.AffairName = "★" + item.AffairName;
            }
            if (item.BeginTime.length() == 4) {
                item.AffairName = item.AffairName + "[" + item.BeginTime.substring(0, 2) + ":" + item.BeginTime.substring(2, 4) + "]";
            }
        }
    }

    /**
     * Opens the editor for a tapped row: key "0" rows carry an Affair and open frmAffair, other
     * rows carry a Goal and open frmGoal, each with the object's id. Private items follow the same
     * ten-minute password rule as the diary button. The id is parked in temp because the password
     * dialog answers after this method has returned.
     */
    private AdapterView.OnItemClickListener listCallBack = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
            try {
                // Rows are the HashMaps built in RefreshSelectDate, so for lists filled there this
                // cast and the "selectObject" lookup hold.
                HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
                keyValue objKeyValue = (keyValue) map.get("selectObject");
                if (objKeyValue.getText().equals("0")) {
                    final Affair objAffair = (Affair) objKeyValue.getValue();

                    Intent setting = new Intent(frmMain.this, frmAffair.class);
                    setting.putExtra("id", objAffair.Id);

                    if (objAffair.IsPrivate) {
                        temp = typeConvert.ToString(objAffair.Id);
                        if ((typeConvert.GetDate(0).getTime() - tenMiniuteDate.getTime()) / (1000 * 60) < 10) {
                            Intent setting2 = new Intent(frmMain.this, frmAffair.class);
                            setting2.putExtra("id", typeConvert.ToInt(temp));
                            startActivity(setting2);
                        } else {
                            frmAnswerPassword frmAnswerPassword = new frmAnswerPassword(frmMain.this, new frmAnswerPassword.OnEditInputFinishedListener() {
                                @Override
                                public void editInputFinished(String answer, Boolean noPasswordFlg) {
                                    if (loginInfo.PassWord.toLowerCase().trim().equals(answer.toLowerCase().trim())) {
                                        if (noPasswordFlg) {
                                            tenMiniuteDate = typeConvert.GetDate(0);
                                        }
                                        Intent setting2 = new Intent(frmMain.this, frmAffair.class);
                                        setting2.putExtra("id", typeConvert.ToInt(temp));
                                        startActivity(setting2);
                                    } else {
                                        toastMsg("密码错误");
                                    }
                                    return;
                                }
                            });

                            frmAnswerPassword.setView(new EditText(frmMain.this));
                            frmAnswerPassword.setCanceledOnTouchOutside(false);
                            frmAnswerPassword.show();
                        }
                    } else {
                        startActivity(setting);
                    }
                } else {
                    final Goal objGoal = (Goal) objKeyValue.getValue();
                    Intent setting = new Intent(frmMain.this, frmGoal.class);
                    setting.putExtra("id", objGoal.Id);

                    if (objGoal.IsPrivate) {
                        temp = typeConvert.ToString(objGoal.Id);
                        if ((typeConvert.GetDate(0).getTime() - tenMiniuteDate.getTime()) / (1000 * 60) < 10) {
                            Intent setting2 = new Intent(frmMain.this, frmGoal.class);
                            setting2.putExtra("id", typeConvert.ToInt(temp));
                            startActivity(setting2);
                        } else {
                            frmAnswerPassword frmAnswerPassword = new frmAnswerPassword(frmMain.this, new frmAnswerPassword.OnEditInputFinishedListener() {
                                @Override
                                public void editInputFinished(String answer, Boolean noPasswordFlg) {
                                    if (loginInfo.PassWord.toLowerCase().trim().equals(answer.toLowerCase().trim())) {
                                        if (noPasswordFlg) {
                                            tenMiniuteDate = typeConvert.GetDate(0);
                                        }
                                        Intent setting2 = new Intent(frmMain.this, frmGoal.class);
                                        setting2.putExtra("id", typeConvert.ToInt(temp));
                                        startActivity(setting2);
                                    } else {
                                        toastMsg("密码错误");
                                    }
                                    return;
                                }
                            });

                            frmAnswerPassword.setView(new EditText(frmMain.this));
                            frmAnswerPassword.setCanceledOnTouchOutside(false);
                            frmAnswerPassword.show();
                        }
                    } else {
                        startActivity(setting);
                    }
                }
            } catch (Exception ex) {
                alertMsg(ex.getMessage());
            }
        }
    };

    /**
     * The background half loads shared state, and onPostExecute redraws the screen on the UI
     * thread. An exception in the background work comes back as a failed messageResult, which is
     * shown as a toast before the refresh still runs.
     */
    public class ReFresh extends AsyncTask<Object, Object, messageResult> {

        @Override
        protected messageResult doInBackground(Object... args) {
            try {

                List<M_Condition> conditionList = new ArrayList<M_Condition>();
                // Only "init" does any work here; any other argument goes straight to
                // onPostExecute as a success.
                switch (typeConvert.ToString(args[0]).toLowerCase()) {
                    case "init":
                        DataCommon.InitDB(frmMain.this);
                        // The user's settings are copied into the static loginInfo, so the
                        // password checks and the auto-sync test in this class can read them.
                        User objUser = objDBUser.GetUser(loginInfo.UserID);

                        loginInfo.PrivateCode = objUser.PrivateCode;
                        loginInfo.IsSyncDiary = objUser.IsSyncDiary;
                        loginInfo.IsSyncGoal = objUser.IsSyncGoal;
                        loginInfo.AutoSync = objUser.AutoSync;
                        loginInfo.PassWord = objUser.PassWord;
                        loginInfo.BellType = objUser.BellType;
                        loginInfo.PassWordAnswer = objUser.PassWordAnswer;
                        loginInfo.PassWordAsk = objUser.PassWordAsk;

                        // Failures in the four Clear calls are ignored, so the bell check and the
                        // refresh still run.
                        try {
                            objDBAffairType.ClearAffairType();
                            objDBAffair.ClearAffair();
                            objDBDiary.ClearDiary();
                            objDBGoal.ClearGoal();
                        } catch (Exception ex) {
                        }

                        // The bell check runs only when LAST_CHECK_RING differs from today's short
                        // date and then records today, so after a completed run it is skipped for
                        // the rest of that day.
                        if (!SPUtil.getString(frmMain.this, "LAST_CHECK_RING", typeConvert.getDateFormat_short(typeConvert.GetDate(-1))).equals(typeConvert.getDateFormat_short(typeConvert.GetDate(0)))) {
                            // Only dated, open, timed and belled affairs that are one-off or
                            // yearly are considered.
                            conditionList.add(new M_Condition("CycleType", "0,4", M_Condition.EnumType.In));
                            conditionList.add(new M_Condition("IsNeedDate", 1));
                            conditionList.add(new M_Condition("a.Status", 0));
                            conditionList.add(new M_Condition("IsNeedTime", 1));
                            conditionList.add(new M_Condition("IsNeedBell", 1));

                            // Yearly items match on their anniversary, as in today's list.
                            Date dayBegin = typeConvert.ToDateTime(typeConvert.getDateFormat_short(typeConvert.GetDate(0)) + " 00:00:00");
                            Date dayEnd = typeConvert.ToDateTime(typeConvert.getDateFormat_short(typeConvert.GetDate(0)) + " 23:59:59");
                            List<Affair> bellAffairList = GetAffairInDataRange(objDBAffair.GetAffairList(conditionList, dayBegin, dayEnd, " order by b.TypeOrder"), dayBegin, dayEnd);
                            if (bellAffairList.size() > 0) {
                                // One notification gives the count and names only the first
                                // affair, passing its id.
                                commonFun.NotifyMessage(frmMain.this, "今天有" + bellAffairList.size() + "个闹铃事务", bellAffairList.get(0).AffairName, typeConvert.ToString(bellAffairList.get(0).Id));
                            }
                            SPUtil.putString(frmMain.this, "LAST_CHECK_RING", typeConvert.getDateFormat_short(typeConvert.GetDate(0)));
                        }
                        break;
                }
            } catch (Exception ex) {
                return new messageResult(false, ex.getMessage());
            }

            return new messageResult(true, "");
        }


        @Override
        protected void onPostExecute(messageResult messResult) {
            // Runs after each ReFresh, so the label, calendar marks and lists are rebuilt on every
            // resume.
            super.onPostExecute(messResult);

            if (!messResult.isSuccess) {
                toastMsg(messResult.messResult.toString());
            }

            tvSelectMonth.setText(mCalendarView.getViewDate());
            RefreshSelectDate(true);

            // A background download needs AutoSync on and a non-empty PrivateCode. It runs at most
            // once per 60 minutes, counted from proDownloadDate, which is set before the download
            // starts.
            if (loginInfo.AutoSync && !loginInfo.PrivateCode.isEmpty()) {
                try {

                    if ((typeConvert.GetDate(0).getTime() - proDownloadDate.getTime()) / (1000 * 60) > 60) {
                        Cloud objCloud = new Cloud(frmMain.this);
                        objCloud.IsRunAtBackground = true;
                        proDownloadDate = typeConvert.GetDate(0);
                        objCloud.DownloadBackGround();
                        // A follow-up ReFresh 9000 ms later reloads the screen with the downloaded
                        // data; its own onPostExecute finds fewer than 60 minutes passed and does
                        // not download again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new ReFresh().execute("");
                            }
                        }, 9000);
                    }
                } catch (Exception ex) {

                }
            }

        }
    }

    /**
     * Handles a pipe-separated reply holding version, download address and update text, in that
     * order. A different field count, an equal version (trimmed, case-insensitive) or an unknown
     * installed version ends it silently. On confirmation the address held in temp is opened with
     * ACTION_VIEW.
     */
    private Handler CheckUpdateCallBack = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {

                if (loginInfo.Version == null || loginInfo.Version.trim().isEmpty()) {
                    return;
                }

                //版本号|下载地址|更新信息
                String[] NewInfo = typeConvert.ToString(commonFun.getServiceReturn(msg)).split("\\|");
                if (NewInfo.length != 3) {
                    return;
                }
                if (NewInfo[0].trim().toLowerCase().equals(loginInfo.Version.trim().toLowerCase())) {
                    return;
                }
                //弹窗显示更新内容，确认后打开下载地址
                temp = NewInfo[1].trim();
                answerDialog("检测到最新版本 " + NewInfo[0].trim().toLowerCase() + ",是否需要更新?\n" + NewInfo[2].trim(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(temp));
                            startActivity(i);
                        } catch (Exception ex) {
                            alertMsg(ex.getMessage());
                        }
                    }
                });

            } catch (Exception ex) {
                // Errors are handed to the base Handler instead of being shown to the user.
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Handles the JSON reply to the CheckUpdateV2 call started in onResume, parsed into
     * GetVersionResult. An empty reply, a failed parse or a version equal to the installed one
     * returns without a prompt.
     */
    private Handler CheckUpdateV2CallBack = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {

                if (loginInfo.Version == null || loginInfo.Version.trim().isEmpty()) {
                    return;
                }

                //JSON数据
                String strNewInfo = typeConvert.ToString(commonFun.getServiceReturn(msg));
                if (strNewInfo.isEmpty()) {
                    return;
                }
                final GetVersionResult objResult = JsonUtil.jsonToObject(strNewInfo, GetVersionResult.class);
                if (objResult == null) {
                    return;
                }

                if (objResult.version.trim().toLowerCase().equals(loginInfo.Version.trim().toLowerCase())) {
                    return;
                }
                //弹窗显示更新内容，确认后打开下载页面；主版本号不同时拒绝更新则退出
                answerDialog("检测到最新版本 " + objResult.version.trim().toLowerCase() + ",是否需要更新?\n" + objResult.message.trim(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming opens frmDownloadApk with the reply's url as the "url" extra.
                        Intent setting = new Intent(frmMain.this, frmDownloadApk.class);
                        setting.putExtra("url", objResult.url);
                        startActivity(setting);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining compares only the first character of each version string: if
                        // they match the app carries on, otherwise it exits. An installed "1.4"
                        // offered "2.0" exits, while "1.5" does not.
                        if (objResult.version.trim().toLowerCase().substring(0, 1).equals(loginInfo.Version.trim().toLowerCase().substring(0, 1))) {
                            return;
                        }

                        System.exit(0);
                    }
                });
            } catch (Exception ex) {
                super.handleMessage(msg);
            }
        }
    };
}
