/*
 * Screen for creating or editing one affair record, with its optional date, time, alarm and repeat
 * settings. onCreate binds the widgets and wires switch listeners that show or hide rows. It then
 * either prepares a new record from a passed "date" extra or loads an existing one by "id" into
 * the form. Save_Click validates the form, builds the repeat fields, replaces the phone calendar
 * events when an alarm applies, and inserts or updates through DBAffairManager. m_affairId decides
 * between insert and update; mAffair lets CloseActivity detect unsaved edits before the screen
 * closes.
 */
package yesss.affair.View;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.DB.DBAffairTypeManager;
import yesss.affair.Common.DB.DataCommon;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.AffairType;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Function.CalendarsHelper;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.LunarSolarConverter;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.Common.NongLi.Lunar;
import yesss.affair.R;
import yesss.affair.Service.Common.DayOfWeekConverter;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.SwitchButton;
import yesss.affair.View.Public.basicActivity;
import yesss.affair.View.Public.datepicker.CustomDatePicker;
import yesss.affair.View.Public.datepicker.DateFormatUtils;

//日程窗口
public class frmAffair extends basicActivity {
    /**
     * Widget references, all bound in onCreate; their visibility is driven by the switch listeners
     * and the repeat-mode spinner.
     */
    ScrollView scrollView1;
    EditText txtAffairName;//名称
    EditText txtDetail;//描述
    EditText txtDate;//日期
    EditText txtTime;//时间
    SwitchButton chkDate;//开启日期
    SwitchButton chkTime;//开启时间
    SwitchButton chkRing;//开启闹铃
    TextView chkRingTxt;
    SwitchButton chkProtect;//保护
    LinearLayout lineDelete;//删除按钮
    LinearLayout lineTime;//时间行
    Spinner cmbAffairType;//事务类型
    LinearLayout lineCycle;//重复
    SwitchButton chkCycle;//开启重复
    TextView tvNongLi;//农历
    SwitchButton chkIsNongLi;//重复时是否按农历
    LinearLayout lineNongLi;//重复-农历
    TextView textView3;//重复-到
    EditText txtEndDate;//重复-结束日期
    LinearLayout lineCycleSelect;//重复-下拉框行
    Spinner cmbCycleType;//重复-下拉框
    LinearLayout lineCycleType1;//重复-按间隔
    EditText nudCycleCount;//重复-天数
    LinearLayout lineCycleType2;//重复-按星期
    /**
     * labWeek1 to labWeek6 stand for weekday codes 1 to 6 and labWeek7 for code 0, both when
     * WeekList is read in onCreate and when it is built in Save_Click.
     */
    CheckBox labWeek1;
    CheckBox labWeek2;
    CheckBox labWeek3;
    CheckBox labWeek4;
    CheckBox labWeek5;
    CheckBox labWeek6;
    CheckBox labWeek7;
    LinearLayout lineCycleType3;//重复-按日期
    EditText nudDay;//重复-日期输入
    /**
     * Holds the chosen days of the month as zero-padded two-digit values joined by commas, for
     * example "05,20". AddDay_Click and DeleteDay_Click edit it, and Save_Click stores its text as
     * DayList.
     */
    TextView listDay;

    /**
     * Zero means a new record; any other value is the id being edited. It is set in onCreate and
     * read by Save_Click and Delete_Click to choose insert or update and which row to reload.
     */
    int m_affairId = 0;
    /**
     * Record as loaded in onCreate; it stays null for a new record, so CloseActivity treats a new
     * record as having no unsaved changes.
     */
    Affair mAffair = null;
    DBAffairManager objDBAffair = new DBAffairManager();
    DBAffairTypeManager objDBAffairType = new DBAffairTypeManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be inflated before the findViewById calls below, or they return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_affair);

        initActivity("事务");

        try {
            // The database check runs before any manager query below, including the affair type
            // list and GetAffair.
            DataCommon.CheckDB(this);

            this.scrollView1 = this.findViewById(R.id.scrollView1);
            this.txtAffairName = this.findViewById(R.id.txtAffairName);
            this.txtDetail = this.findViewById(R.id.txtDetail);
            this.txtDate = this.findViewById(R.id.txtDate);
            this.txtTime = this.findViewById(R.id.txtTime);
            this.chkDate = this.findViewById(R.id.chkDate);
            this.chkTime = this.findViewById(R.id.chkTime);
            this.chkRing = this.findViewById(R.id.chkRing);
            this.chkRingTxt = this.findViewById(R.id.chkRingTxt);
            this.chkProtect = this.findViewById(R.id.chkProtect);
            this.lineDelete = this.findViewById(R.id.lineDelete);
            this.lineTime = this.findViewById(R.id.lineTime);
            this.cmbAffairType = this.findViewById(R.id.cmbAffairType);
            this.lineCycle = this.findViewById(R.id.lineCycle);
            this.chkCycle = this.findViewById(R.id.chkCycle);
            this.tvNongLi = this.findViewById(R.id.tvNongLi);
            this.chkIsNongLi = this.findViewById(R.id.chkIsNongLi);
            this.lineNongLi = this.findViewById(R.id.lineNongLi);
            this.textView3 = this.findViewById(R.id.textView3);
            this.txtEndDate = this.findViewById(R.id.txtEndDate);
            this.lineCycleSelect = this.findViewById(R.id.lineCycleSelect);
            this.cmbCycleType = this.findViewById(R.id.cmbCycleType);
            this.lineCycleType1 = this.findViewById(R.id.lineCycleType1);
            this.nudCycleCount = this.findViewById(R.id.nudCycleCount);
            this.lineCycleType2 = this.findViewById(R.id.lineCycleType2);
            this.labWeek7 = this.findViewById(R.id.labWeek7);
            this.labWeek1 = this.findViewById(R.id.labWeek1);
            this.labWeek2 = this.findViewById(R.id.labWeek2);
            this.labWeek3 = this.findViewById(R.id.labWeek3);
            this.labWeek4 = this.findViewById(R.id.labWeek4);
            this.labWeek5 = this.findViewById(R.id.labWeek5);
            this.labWeek6 = this.findViewById(R.id.labWeek6);
            this.lineCycleType3 = this.findViewById(R.id.lineCycleType3);
            this.nudDay = this.findViewById(R.id.nudDay);
            this.listDay = this.findViewById(R.id.listDay);

            //开启日期后,开启时间
            this.chkDate.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                    if (isChecked) {
                        txtDate.setVisibility(View.VISIBLE);
                        txtDate.setText(typeConvert.getDateFormat_short(typeConvert.GetDate(0)));
                        lineTime.setVisibility(View.VISIBLE);
                        lineCycle.setVisibility(View.VISIBLE);
                        tvNongLi.setVisibility(View.VISIBLE);
                    } else {
                        txtDate.setVisibility(View.GONE);
                        lineTime.setVisibility(View.GONE);
                        lineCycle.setVisibility(View.GONE);
                        chkTime.setChecked(false);
                        tvNongLi.setVisibility(View.GONE);
                    }
                }
            });
            //开启时间
            this.chkTime.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                    if (isChecked) {
                        txtTime.setVisibility(View.VISIBLE);
                        txtTime.setText(typeConvert.getDateFormat(typeConvert.GetDate(0), "HH:mm"));
                        chkRing.setVisibility(View.VISIBLE);
                        chkRingTxt.setVisibility(View.VISIBLE);
                    } else {
                        txtTime.setVisibility(View.GONE);
                        chkRing.setVisibility(View.GONE);
                        chkRingTxt.setVisibility(View.GONE);
                    }
                }
            });

            // Enabling repeat copies the current start date text into the end date, so a new
            // series starts as a single day. It also resets the mode spinner to its first entry
            // (interval) and shows only that mode's row.
            this.chkCycle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                    if (isChecked) {
                        textView3.setVisibility(View.VISIBLE);
                        txtEndDate.setVisibility(View.VISIBLE);
                        lineCycleSelect.setVisibility(View.VISIBLE);
                        txtEndDate.setText(txtDate.getText());
                        cmbCycleType.setSelection(0);
                        lineCycleType1.setVisibility(View.VISIBLE);
                        lineCycleType2.setVisibility(View.GONE);
                        lineCycleType3.setVisibility(View.GONE);
                        lineNongLi.setVisibility(View.GONE);
                    } else {
                        textView3.setVisibility(View.GONE);
                        txtEndDate.setVisibility(View.GONE);
                        lineCycleSelect.setVisibility(View.GONE);
                        lineCycleType1.setVisibility(View.GONE);
                        lineCycleType2.setVisibility(View.GONE);
                        lineCycleType3.setVisibility(View.GONE);
                        lineNongLi.setVisibility(View.GONE);
                    }
                }
            });


            //事务类型
            List<M_Condition> conditionList = new ArrayList<>();
            conditionList.add(new M_Condition("Status", 0));
            List<AffairType> affairTypes = objDBAffairType.GetAffairTypeList(conditionList, " order by TypeOrder");
            ArrayList<keyValue> affairTypeList = new ArrayList<>();
            for (AffairType type : affairTypes) {
                affairTypeList.add(new keyValue(type.TypeName, type.ID));
            }
            ArrayAdapter<keyValue> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, affairTypeList);
            typeAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbAffairType.setAdapter(typeAdapter);

            //重复方式下拉框
            ArrayList<keyValue> cycleList = new ArrayList<>();
            cycleList.add(new keyValue("间隔", 1));
            cycleList.add(new keyValue("星期", 2));
            cycleList.add(new keyValue("日期", 3));
            cycleList.add(new keyValue("按年", 4));

            ArrayAdapter<keyValue> typeCycleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cycleList);
            typeCycleAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbCycleType.setAdapter(typeCycleAdapter);

            cmbCycleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    // The mode is read from the item's stored value, not from its position, so
                    // reordering the list would still show the right row.
                    int type = typeConvert.ToInt(((keyValue) parent.getItemAtPosition(position)).getValue());
                    switch (type) {
                        //间隔
                        case 1:
                            lineCycleType1.setVisibility(View.VISIBLE);
                            lineCycleType2.setVisibility(View.GONE);
                            lineCycleType3.setVisibility(View.GONE);
                            lineNongLi.setVisibility(View.GONE);
                            //默认间隔1天
                            if (nudCycleCount.getText().toString().isEmpty())
                                nudCycleCount.setText("1");
                            break;
                        //按星期
                        case 2:
                            lineCycleType1.setVisibility(View.GONE);
                            lineCycleType2.setVisibility(View.VISIBLE);
                            lineCycleType3.setVisibility(View.GONE);
                            lineNongLi.setVisibility(View.GONE);
                            break;
                        //按日期
                        case 3:
                            lineCycleType1.setVisibility(View.GONE);
                            lineCycleType2.setVisibility(View.GONE);
                            lineCycleType3.setVisibility(View.VISIBLE);
                            lineNongLi.setVisibility(View.VISIBLE);
                            break;
                        // Yearly repeat needs no extra input row; only the lunar switch is shown,
                        // as in day-of-month mode, because both modes can follow the lunar
                        // calendar.
                        case 4:
                            lineCycleType1.setVisibility(View.GONE);
                            lineCycleType2.setVisibility(View.GONE);
                            lineCycleType3.setVisibility(View.GONE);
                            lineNongLi.setVisibility(View.VISIBLE);
                            break;
                        default:
                            lineCycleType1.setVisibility(View.GONE);
                            lineCycleType2.setVisibility(View.GONE);
                            lineCycleType3.setVisibility(View.GONE);
                            lineNongLi.setVisibility(View.GONE);
                            break;
                    }
                    // Scrolls to the bottom so the row that was just revealed is visible under the
                    // spinner.
                    scrollView1.fullScroll(ScrollView.FOCUS_DOWN);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            //初始化日期选择控件
            commonFun.setReadOnly(txtDate, true);
            commonFun.setReadOnly(txtEndDate, true);
            // One listener serves both date fields. The picker opens at the clicked field's
            // current text and, through initDatePicker's callback, writes the chosen date back
            // into that same field.
            View.OnClickListener dateClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    EditText click = (EditText) v;
                    CustomDatePicker datePicker = initDatePicker(click);
                    datePicker.show(click.getText().toString());
                }
            };
            txtDate.setOnClickListener(dateClickListener);
            txtEndDate.setOnClickListener(dateClickListener);
            txtDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Each change to the start date, including the programmatic ones in onCreate
                    // and the chkDate listener, recomputes the lunar label by parsing the text as
                    // yyyy-MM-dd.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(typeConvert.ToDateTime(txtDate.getText(), "yyyy-MM-dd"));
                    Lunar lunar = new Lunar(cal);
                    tvNongLi.setText("农历:" + lunar.toStringWithOutYear());
                }
            });

            //初始化时间选择控件
            commonFun.setReadOnly(txtTime, true);
            // This Calendar is shared by every click. Each click reloads it from the field's HH:mm
            // text, so the 24-hour dialog opens at the time already shown rather than the last one
            // picked.
            final Calendar cTime = Calendar.getInstance();
            final View.OnClickListener timeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    cTime.setTime(typeConvert.ToDateTime(((EditText) v).getText().toString(), "HH:mm"));
                    new TimePickerDialog(frmAffair.this, 0,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    cTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    cTime.set(Calendar.MINUTE, minute);
                                    ((EditText) v).setText(DateFormat.format("HH:mm", cTime));
                                }
                            }, cTime.get(Calendar.HOUR_OF_DAY), cTime.get(Calendar.MINUTE), true).show();
                }
            };
            txtTime.setOnClickListener(timeClickListener);

            // Everything optional starts hidden. The setChecked calls further down fire the switch
            // listeners, which show the rows that the loaded or new record needs.
            txtDate.setVisibility(View.GONE);
            txtTime.setVisibility(View.GONE);
            lineTime.setVisibility(View.GONE);
            chkRing.setVisibility(View.GONE);
            chkRingTxt.setVisibility(View.GONE);
            lineDelete.setVisibility(View.GONE);
            tvNongLi.setVisibility(View.GONE);
            textView3.setVisibility(View.GONE);
            txtEndDate.setVisibility(View.GONE);
            lineCycle.setVisibility(View.GONE);
            lineCycleSelect.setVisibility(View.GONE);
            lineCycleType1.setVisibility(View.GONE);
            lineCycleType2.setVisibility(View.GONE);
            lineCycleType3.setVisibility(View.GONE);
            lineNongLi.setVisibility(View.GONE);

            //获取传值
            Bundle bundle = this.getIntent().getExtras();
            // A non-empty "date" extra marks a new record for that day. chkDate's listener first
            // fills in today, and the next line overwrites it with the passed date. The early
            // return skips loading an existing record, so mAffair stays null.
            if (bundle != null && bundle.getString("date") != null && !bundle.getString("date").isEmpty()) {
                m_affairId = 0;
                chkDate.setChecked(true);
                txtDate.setText(bundle.getString("date"));
                // The keyboard is shown after a short delay, posted on the main thread, so it
                // opens once the name field has taken focus.
                Handler handler=new Handler();
                Runnable runnable=new Runnable(){
                    @Override
                    public void run() {
                        commonFun.showSoftInput(frmAffair.this);
                    }
                };
                handler.postDelayed(runnable, 100);
                txtAffairName.requestFocus();
                return;
            }

            // Edit path: the record id comes from the extras and the stored record is loaded in
            // full.
            m_affairId = bundle.getInt("id");
            mAffair = objDBAffair.GetAffair(m_affairId);
            //设定各控件值
            txtAffairName.setText(mAffair.AffairName);
            txtDetail.setText(mAffair.Detail);
            // Each setChecked below fires its switch listener, which shows or hides rows and
            // overwrites txtDate and txtTime with the current date and time. The stored date and
            // time are therefore written after these calls, below; reversing the order
            // would show today's date and time instead.
            chkDate.setChecked(mAffair.IsNeedDate);
            chkTime.setChecked(mAffair.IsNeedTime);
            chkIsNongLi.setChecked(mAffair.IsNongLi);
            chkRing.setChecked(mAffair.IsNeedBell);
            chkProtect.setChecked(mAffair.IsPrivate);

            // Selects the spinner position whose type id matches the record's TypeID; see
            // GetAffairTypeIndex for the case where the type is no longer listed.
            cmbAffairType.setSelection(GetAffairTypeIndex(affairTypes, mAffair.TypeID));
            txtDate.setText(typeConvert.getDateFormat_short(mAffair.BeginDate));

            // BeginTime is stored as four digits, HHmm. Inserting a colon at index 2 turns "0930"
            // into "09:30", and Save_Click removes the colon again.
            StringBuffer sb = new StringBuffer(mAffair.BeginTime);
            txtTime.setText(sb.insert(2, ":"));

            //非新增时显示删除
            lineDelete.setVisibility(View.VISIBLE);

            // CycleType 0 means no repeat. chkCycle's listener fills the end date with the start
            // date and selects the first mode, so the stored end date and mode are written after
            // it; for example CycleType 2 selects position 1, "星期".
            if (mAffair.CycleType > 0) {
                chkCycle.setChecked(true);
                txtEndDate.setText(typeConvert.getDateFormat_short(mAffair.EndDate));
                cmbCycleType.setSelection(mAffair.CycleType - 1);
                switch (mAffair.CycleType) {
                    case 1:
                        nudCycleCount.setText(typeConvert.ToString(mAffair.CycleCount));
                        break;
                    case 2:
                        //所选星期列表
                        String[] weekArr = mAffair.WeekList.split(",");
                        for (String w : weekArr) {
                            switch (w) {
                                case "0":
                                    labWeek7.setChecked(true);
                                    break;
                                case "1":
                                    labWeek1.setChecked(true);
                                    break;
                                case "2":
                                    labWeek2.setChecked(true);
                                    break;
                                case "3":
                                    labWeek3.setChecked(true);
                                    break;
                                case "4":
                                    labWeek4.setChecked(true);
                                    break;
                                case "5":
                                    labWeek5.setChecked(true);
                                    break;
                                case "6":
                                    labWeek6.setChecked(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3:
                        //所选日期
                        listDay.setText(mAffair.DayList);
                        break;
                    default:
                        break;
                }
            }
            txtAffairName.requestFocus();
        } catch (Exception e) {
            // Any failure while loading or binding is reported in a message dialog, and the screen
            // stays open.
            alertMsg(e.getMessage());
        }
    }

    //region 选择日期
    private CustomDatePicker initDatePicker(final EditText editText) {
        Calendar c = Calendar.getInstance();
        //可选范围为前后五年
        c.add(Calendar.YEAR, -5);
        long beginTimestamp = c.getTimeInMillis();
        c.add(Calendar.YEAR, 10);
        long endTimastamp = c.getTimeInMillis();

        CustomDatePicker datePicker = new CustomDatePicker(this, new CustomDatePicker.Callback() {
            @Override
            public void onTimeSelected(long timestamp) {
                // The chosen timestamp is written as a date without time, matching the yyyy-MM-dd
                // text the rest of the screen parses.
                editText.setText(DateFormatUtils.long2Str(timestamp, false));
            }
        }, beginTimestamp, endTimastamp);
        // 不允许点击屏幕或物理返回键关闭
        datePicker.setCancelable(false);
        // 不显示时和分
        datePicker.setCanShowPreciseTime(false);
        // 不允许循环滚动
        datePicker.setScrollLoop(false);
        // 不允许滚动动画
        datePicker.setCanShowAnim(false);
        return datePicker;
    }
    //endregion

    //region 删除
    public void Delete_Click(View view) {
        // Deletion runs only after the user confirms in the dialog.
        answerDialog("确认删除?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                try {
                    //数据库中查询本日程详细信息,避免出错误
                    Affair affair = objDBAffair.GetAffair(m_affairId);

                    //删除日程表数据
                    objDBAffair.DelAffair(m_affairId);
                    //删除手机日历的事件
                    String alertId = typeConvert.ToString(affair.AlertId);
                    // Each stored event id is parsed to a long and removed from the phone
                    // calendar, so no alarm outlives the deleted record.
                    if (!alertId.isEmpty()) {
                        String[] alertIds = affair.AlertId.split(",");
                        for (String id : alertIds
                        ) {
                            CalendarsHelper helper = new CalendarsHelper(frmAffair.this);
                            helper.deleteEvent(typeConvert.ToLong(id));
                        }
                    }

                    toastMsg("删除成功");
                    // When auto sync is on, the change is uploaded in the background, and then the
                    // screen is closed.
                    if (loginInfo.AutoSync) {
                        //云盘上传
                        Cloud cloudHelper = new Cloud(frmAffair.this);
                        cloudHelper.IsRunAtBackground = true;
                        cloudHelper.Upload(7, true);
                    }
                    appManager.getInstance().finishActivity(frmAffair.this);
                } catch (Exception ex) {
                    alertMsg(ex.getMessage());
                }
            }
        });
    }
    //endregion

    //region 保存
    public void Save_Click(View view) {
        try {
            //判断必须项
            if (txtAffairName.getText().toString().trim().isEmpty()) {
                toastMsg("事务名称必须填写");
                return;
            }

            //region 保存数据到日程表
            Affair affair = new Affair();
            // A new record gets defaults for fields this form may not set. An existing record is
            // reloaded from the database, so fields not on the form, such as Guid, CreateDate and
            // AlertId, keep their stored values.
            if (m_affairId == 0) {
                affair.FaceIndex = 0;
                affair.EndDate = typeConvert.GetDate(0);
                affair.CycleType = 0;
                affair.CycleCount = 1;
                affair.CreateDate =typeConvert.GetDate(0);
            }
            else
                affair = objDBAffair.GetAffair(m_affairId);

            // The type id comes from the selected spinner item's value, which onCreate filled from
            // AffairType.ID.
            affair.TypeID = typeConvert.ToInt(((keyValue) cmbAffairType.getSelectedItem()).getValue());
            affair.AffairName = txtAffairName.getText().toString().trim();
            affair.Detail = txtDetail.getText().toString().trim();
            affair.IsNeedTime = chkTime.isChecked();
            affair.IsNeedBell = chkRing.isChecked();
            affair.IsNongLi = chkIsNongLi.isChecked();
            affair.IsNeedDate = chkDate.isChecked();
            affair.CreateUser = loginInfo.UserID;
            affair.IsPrivate = chkProtect.isChecked();
            // The start date is midnight of the chosen day, or today when no date is set.
            if (affair.IsNeedDate)
                affair.BeginDate = typeConvert.ToDateTime(txtDate.getText() + " 00:00:00");
            else
                affair.BeginDate = typeConvert.GetDate(0);
            // The time is stored as HHmm, so "09:30" becomes "0930". Without a time, "2359" is
            // stored instead.
            if (affair.IsNeedTime) {
                affair.BeginTime = txtTime.getText().toString().replace(":", "");
            }
            else {
                affair.BeginTime = "2359";
            }
            affair.LastUpdateTime = typeConvert.GetDate(0);
            CalendarsHelper helper = new CalendarsHelper(this);
            //region 周期性数据
            if (chkCycle.isChecked()) {
                //结束时间
                affair.EndDate = typeConvert.ToDateTime(txtEndDate.getText() + " 23:59:59");
                affair.CycleType = typeConvert.ToInt(((keyValue) cmbCycleType.getSelectedItem()).getValue());
                if (typeConvert.ToDateTime(affair.EndDate).getTime() < typeConvert.ToDateTime(affair.BeginDate).getTime()) {
                    toastMsg("开始日期不能大于结束日期");
                    return;
                }

                switch (affair.CycleType) {
                    //region 按天数
                    case 1:
                        // Interval mode stores the number of days between repeats; a value of zero
                        // or less is rejected.
                        affair.CycleCount = typeConvert.ToInt(nudCycleCount.getText());
                        if (affair.CycleCount <= 0) {
                            toastMsg("周期天数需大于0");
                            return;
                        }
                        break;
                    //endregion
                    //region 按周一到周日
                    case 2:
                        //计算所选星期列表
                        affair.WeekList = "";
                        // Sunday-style index 0 comes from labWeek7, which matches how the list is
                        // read back in onCreate. Each checked box adds a leading comma that is stripped
                        // below: labWeek7 plus labWeek3 gives ",0,3", which becomes "0,3".
                        affair.WeekList = labWeek7.isChecked() ? (affair.WeekList + "," + "0") : affair.WeekList;
                        affair.WeekList = labWeek1.isChecked() ? (affair.WeekList + "," + "1") : affair.WeekList;
                        affair.WeekList = labWeek2.isChecked() ? (affair.WeekList + "," + "2") : affair.WeekList;
                        affair.WeekList = labWeek3.isChecked() ? (affair.WeekList + "," + "3") : affair.WeekList;
                        affair.WeekList = labWeek4.isChecked() ? (affair.WeekList + "," + "4") : affair.WeekList;
                        affair.WeekList = labWeek5.isChecked() ? (affair.WeekList + "," + "5") : affair.WeekList;
                        affair.WeekList = labWeek6.isChecked() ? (affair.WeekList + "," + "6") : affair.WeekList;
                        if (!affair.WeekList.isEmpty())
                            affair.WeekList = affair.WeekList.substring(1);

                        //校验是否有日期符合指定星期,防止变成空数据
                        boolean isExist = false;
                        Date now = affair.BeginDate;
                        while (now.getTime() <= affair.EndDate.getTime()) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(now);
                            if (affair.WeekList.indexOf(typeConvert.ToString(DayOfWeekConverter.convertJavaDayOfWeekToInt(c.get(Calendar.DAY_OF_WEEK)))) > -1) {
                                isExist = true;
                                break;
                            }
                            now = commonFun.AddDay(now, 1);
                        }
                        if (isExist == false) {
                            toastMsg("选定周期内没有出现该事务,请更改星期");
                            return;
                        }
                        break;
                    //endregion
                    //region 按日期
                    case 3:
                        // Same walk for day-of-month mode. Each day's date is padded to two digits
                        // (day 5 gives "05") and looked up in DayList, so a list such as "31" over
                        // a range with no 31st is rejected.
                        affair.DayList = listDay.getText().toString();
                        //校验是否有日期符合指定日期,防止变成空数据
                        isExist = false;
                        now = affair.BeginDate;
                        while (now.getTime() <= affair.EndDate.getTime()) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(now);
                            if (affair.DayList.indexOf(String.format("%02d", c.get(Calendar.DATE))) > -1) {
                                isExist = true;
                                break;
                            }
                            now = commonFun.AddDay(now, 1);
                        }
                        if (isExist == false) {
                            toastMsg("选定周期内没有出现该事务,请更改日期");
                            return;
                        }
                        break;
                    //endregion
                }
            } else {
                // Without repeat, CycleType is forced to 0 even for an existing record that used
                // to repeat. Yearly mode (4) has no case in the switch because it needs no extra
                // fields.
                affair.CycleType = 0;
            }
            //endregion

            //region 处理手机日历的事件
            if (affair.IsNeedTime && affair.IsNeedBell && (affair.CycleType == 0 || affair.CycleType == 4)) {
                if (!EasyPermissions.hasPermissions(frmAffair.this, android.Manifest.permission.WRITE_CALENDAR)) {
                    EasyPermissions.requestPermissions(frmAffair.this, "闹铃功能需要开启日历权限", REQUEST_CALENDAR_PERMISSIONS, android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
                    return;
                }
            }
            //删除原有闹铃事件
            if (!typeConvert.ToString(affair.AlertId).isEmpty()) {
                String[] alertIds = affair.AlertId.split(",");
                for (String id : alertIds
                ) {
                    helper.deleteEvent(typeConvert.ToLong(id));
                }
            }

            // Extra text for the success toast; only the single-event branch fills it.
            String alert = "";
            //增加手机事件
            if (affair.IsNeedTime && affair.IsNeedBell && (affair.CycleType == 0 || affair.CycleType == 4)) {
                //按年
                if (affair.CycleType != 0) {
                    List<String> alertList = new ArrayList<String>();
                    Date alertDate = affair.BeginDate;
                    long alertId;

                    Date startDate;
                    Date endDate;
                    Calendar now = Calendar.getInstance();
                    do {
                        //新增日程事件
                        StringBuffer sb = new StringBuffer(affair.BeginTime).insert(2, ":");
                        startDate = typeConvert.ToDateTime(typeConvert.getDateFormat_short(alertDate) + " " + sb + ":00");
                        endDate = typeConvert.ToDateTime(typeConvert.getDateFormat_short(alertDate) + " " + sb + ":59");
                        alertId = helper.createEvent(startDate, endDate, affair.AffairName, affair.Detail);
                        // A failed creation stops the loop; ids created before the failure are
                        // still kept below.
                        if (alertId == -1) {
                            toastMsg("创建事件失败");
                            break;
                        }
                        alertList.add(typeConvert.ToString(alertId));

                        //添加一年后继续添加
                        now = Calendar.getInstance();
                        // For lunar repeats the date is converted to lunar, moved one year, and
                        // converted back, so each event lands on the same lunar day; otherwise it
                        // is the same solar date one year later.
                        if (affair.IsNongLi) {
                            now.setTime(LunarSolarConverter.SolarToLunar(alertDate));
                            now.add(Calendar.YEAR, 1);
                            alertDate = LunarSolarConverter.LunarToSolar(now.getTime());
                        }
                        else {
                            now.setTime(alertDate);
                            now.add(Calendar.YEAR, 1);
                            alertDate = now.getTime();
                        }
                    } while (alertDate.getTime() < affair.EndDate.getTime());

                    // Rebuilds AlertId from only the new ids: ids 12 and 13 give ",12,13", trimmed
                    // to "12,13". If nothing was created, AlertId is left as it was.
                    if (alertList.size() > 0) {
                        //原有事件已删除,只保留新建的事件
                        affair.AlertId = "";
                        for (String al : alertList
                        ) {
                            affair.AlertId += "," + al;
                        }
                        affair.AlertId = affair.AlertId.substring(1);
                    }

                }
                else {
                    //新增日程事件
                    StringBuffer sb = new StringBuffer(affair.BeginTime).insert(2, ":");
                    Date startDate = typeConvert.ToDateTime(typeConvert.getDateFormat_short(affair.BeginDate) + " " + sb + ":00");
                    Date nowDate = typeConvert.GetDate(0);
                    Date endDate = typeConvert.ToDateTime(typeConvert.getDateFormat_short(affair.BeginDate) + " " + sb + ":59");
                    long alertId = helper.createEvent(startDate, endDate, affair.AffairName, affair.Detail);
                    if (alertId == -1) {
                        toastMsg("创建事件失败");
                    }
                    else {
                        affair.AlertId = typeConvert.ToString(alertId);
                    }

                    // Whole minutes from now to the alarm; Java division truncates toward zero, so
                    // 90 minutes ahead gives 90, and a start 30 seconds past gives 0, which still
                    // counts as not yet passed.
                    long mins = (startDate.getTime() - nowDate.getTime()) / 60000L;
                    if (mins >= 0) {
                        alert = "\n距离闹铃还有 " + commonFun.formatMinutes(mins);
                    }
                    else {
                        alert = "\n闹铃时间已过";
                    }
                }
            }
            //endregion

            if (m_affairId == 0) {
                affair.Guid = UUID.randomUUID().toString();
                objDBAffair.Add(affair);
            }
            else
                objDBAffair.Update(affair);

            toastMsg("保存成功" + alert);

            //隐藏键盘
            txtAffairName.requestFocus();
            commonFun.hideSoftInput(frmAffair.this, txtAffairName);

            // As in Delete_Click, a background upload runs when auto sync is on, and the screen
            // then closes.
            if (loginInfo.AutoSync) {
                //云盘上传
                Cloud cloudHelper = new Cloud(frmAffair.this);
                cloudHelper.IsRunAtBackground = true;
                cloudHelper.Upload(7, true);
            }
            appManager.getInstance().finishActivity(frmAffair.this);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    //设置日历权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is passed to EasyPermissions. When calendar write access has been permanently
        // denied, a dialog offers the app settings screen. The save is not retried here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (requestCode == REQUEST_CALENDAR_PERMISSIONS
                && EasyPermissions.somePermissionPermanentlyDenied(this, Collections.singletonList(android.Manifest.permission.WRITE_CALENDAR))) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("权限请求")
                    .setRationale("为了应用正常运行，请允许访问日历权限。")
                    .setPositiveButton("去设置")
                    .setNegativeButton("取消")
                    .build()
                    .show();
        }
    }

    /**
     * Request code that ties the calendar permission request in Save_Click to its result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CALENDAR_PERMISSIONS = 124;
    //endregion

    //region 返回
    @Override
    public void Return_Click(View view) {
        CloseActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
//按返回键后发生的动作
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first back event is handled here; repeats from a held key go to the default
            // handling.
            CloseActivity();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
    //endregion

    //region 按日期周期新增日期
    public void AddDay_Click(View view) {
        int day = typeConvert.ToInt(nudDay.getText());
        if (day > 31 || day <= 0) {
            toastMsg("请输入1~31内数字");
            return;
        }

        if (listDay.getText().length() == 0) {
            listDay.setText(String.format("%02d", day));
        }
        else {
            if (listDay.getText().toString().indexOf(String.format("%02d", day)) > -1) {
                toastMsg(day + "已经存在");
                return;
            }
            listDay.setText(listDay.getText() + "," + String.format("%02d", day));
        }
        // The input is cleared only after a successful add, so a rejected value stays in the field
        // to be corrected.
        nudDay.setText("");
    }

    //删除周期日期
    public void DeleteDay_Click(View view) {
        String s = listDay.getText().toString();
        if (s.length() == 0) {
            toastMsg("没有日期可删除了");
            return;
        }
        int index = s.lastIndexOf(',');
        if (index == -1)
            listDay.setText("");
        else
            listDay.setText(s.substring(0, index));
    }

    //查询事务类型列表, 查出列表位置
    private int GetAffairTypeIndex(List<AffairType> list, int typeID) {
        int i = 0;
        for (AffairType item : list) {
            if (typeID == item.ID)
                return i;
            i++;
        }
        return i;
    }
    //endregion

    //region 关闭当前窗口
    private void CloseActivity() {
        boolean isChanged = mAffair != null
                && (!mAffair.AffairName.equals(txtAffairName.getText().toString())
                || !mAffair.Detail.equals(txtDetail.getText().toString())
                || mAffair.IsNeedDate != chkDate.isChecked());
        if (isChanged && (System.currentTimeMillis() - mExitTime > 2000)) {
            toastMsg("还未保存,再按一次返回");
            mExitTime = System.currentTimeMillis();
        } else {
            appManager.getInstance().finishActivity(this);
        }
    }

    /**
     * Time of the last unsaved-changes warning; it starts at zero, so the first back after an edit
     * always warns.
     */
    private long mExitTime;
    //endregion
}
