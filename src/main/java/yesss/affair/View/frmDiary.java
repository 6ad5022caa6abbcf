/*
 * Screen for writing, editing or deleting the diary entry of one day. When the starting intent
 * carries a non-empty "date" extra, onCreate looks up a diary with that CreateDate and Status 0. A
 * match fills the fields, sets m_diaryId and mOldDiary, and shows the delete area; with no match
 * the screen stays a blank new entry. Save_Click and Delete_Click use m_diaryId to choose add,
 * update or delete through DBDiaryManager, start a background cloud upload when loginInfo.AutoSync
 * is set, and close the screen. CloseActivity, reached from the return button and the back key,
 * asks for a second press when the loaded text has been edited.
 */
package yesss.affair.View;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import yesss.affair.Common.DB.DBDiaryManager;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.Diary;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.basicActivity;

public class frmDiary extends basicActivity {
    /**
     * Zero means a new entry. onCreate sets it to the Id of a found diary, and Save_Click and
     * Delete_Click branch on it.
     */
    int m_diaryId = 0;      //日记ID
    /**
     * Snapshot of the loaded diary, read only by CloseActivity to detect unsaved edits. It stays
     * null for a new entry, so a new entry never gets the second-press prompt.
     */
    Diary mOldDiary = null; //原有日记
    EditText txtTitle;      //标题
    EditText txtSummary;    //摘要
    EditText txtContent;    //日记内容
    EditText txtTime;       //日记时间
    TextView tvDate;        //日期
    ImageButton tvFace;     //心情显示
    ImageButton tvWeather;  //天气显示
    /**
     * Hidden in onCreate and shown only when an existing diary is loaded, so deletion is offered
     * only for saved entries.
     */
    LinearLayout lineDelete;//删除区域

    Spinner cmbHumor;       //心情
    Spinner cmbWeather;     //天气

    /**
     * One manager instance serves loading, saving and deleting.
     */
    DBDiaryManager objDBDiary = new DBDiaryManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_diary);
        initActivity("日记");
        // Any failure while binding or loading is shown in an alert rather than ending the
        // activity; widgets set up before the failure keep their state.
        try{
            txtTitle = (EditText)findViewById(R.id.txtTitle);
            txtSummary = (EditText)findViewById(R.id.txtSummary);
            tvDate = (TextView)findViewById(R.id.tvDate);
            tvFace = (ImageButton)findViewById(R.id.tvFace);
            tvWeather = (ImageButton)findViewById(R.id.tvWeather);
            txtContent = (EditText)findViewById(R.id.txtContent);
            txtTime = (EditText)findViewById(R.id.txtTime);
            lineDelete = (LinearLayout)findViewById(R.id.lineDelete);
            cmbHumor = (Spinner)findViewById(R.id.cmbHumor);
            cmbWeather = (Spinner)findViewById(R.id.cmbWeather);

            // Read-only so the time can only be changed through the picker dialog opened on click.
            commonFun.setReadOnly(txtTime,true);
            // Shared by the click listener and the picker callback, and reused on every click.
            final Calendar cTime = Calendar.getInstance();  //时间控件
            txtTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Seeds the picker from the field's current text parsed as HH:mm, so "08:30"
                    // opens the dialog at 8:30.
                    cTime.setTime(typeConvert.ToDateTime(((EditText)view).getText().toString(),"HH:mm"));
                    new TimePickerDialog(frmDiary.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            // Only hour and minute change; the value is written back as HH:mm, and
                            // the dialog uses 24-hour mode (last argument true).
                            cTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            cTime.set(Calendar.MINUTE, minute);
                            ((EditText) view).setText(DateFormat.format("HH:mm", cTime));
                        }
                    },cTime.get(Calendar.HOUR_OF_DAY), cTime.get(Calendar.MINUTE),true).show();
                }
            });

            /////绑定心情/////
            List<keyValue> humorList = new ArrayList<keyValue>();
            // Each value string equals its list position. Save_Click stores the selected position
            // as Humor and onCreate restores it by position, so this order must be kept.
            humorList.add(new keyValue("喜","0"));
            humorList.add(new keyValue("怒","1"));
            humorList.add(new keyValue("哀","2"));
            humorList.add(new keyValue("乐","3"));

            android.widget.ArrayAdapter<keyValue> humorAdapter= new android.widget.ArrayAdapter<keyValue>(this, android.R.layout.simple_spinner_item,humorList);
            humorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbHumor.setAdapter(humorAdapter);
            // Selecting position 0 fires the listener once the spinner is laid out, so the face
            // icon starts as face0.
            cmbHumor.setSelection(0);
            cmbHumor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    //i为position
                    keyValue curData=(keyValue)adapterView.getItemAtPosition(i);//获取选择项的值
                    // Values 1 to 3 pick their own icon; 0 and any other value fall through to the
                    // default face0.
                    int humor = typeConvert.ToInt(curData.getValue());
                    switch (humor){
                        case 0: //喜
                        default:
                            tvFace.setImageResource(R.drawable.face0);
                            break;
                        case 1: //怒
                            tvFace.setImageResource(R.drawable.face1);
                            break;
                        case 2: //哀
                            tvFace.setImageResource(R.drawable.face2);
                            break;
                        case 3: //乐
                            tvFace.setImageResource(R.drawable.face3);
                            break;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            /////绑定天气/////
            List<keyValue> weatherList = new ArrayList<keyValue>();
            // Same scheme as the mood list: five entries whose values 0 to 4 match their
            // positions, which is what Save_Click stores.
            weatherList.add(new keyValue("晴","0"));
            weatherList.add(new keyValue("阴","1"));
            weatherList.add(new keyValue("雨","2"));
            weatherList.add(new keyValue("雪","3"));
            weatherList.add(new keyValue("雷","4"));

            android.widget.ArrayAdapter<keyValue> weatherAdapter= new android.widget.ArrayAdapter<keyValue>(this, android.R.layout.simple_spinner_item,weatherList);
            weatherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbWeather.setAdapter(weatherAdapter);
            cmbWeather.setSelection(0);
            cmbWeather.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    //i为position
                    keyValue curData=(keyValue)adapterView.getItemAtPosition(i);//获取选择项的值
                    // Values 1 to 4 pick their own icon; 0 and anything else use weather0.
                    int weather = typeConvert.ToInt(curData.getValue());
                    switch (weather){
                        case 0: //晴
                        default:
                            tvWeather.setImageResource(R.drawable.weather0);
                            break;
                        case 1: //阴
                            tvWeather.setImageResource(R.drawable.weather1);
                            break;
                        case 2: //雨
                            tvWeather.setImageResource(R.drawable.weather2);
                            break;
                        case 3: //雪
                            tvWeather.setImageResource(R.drawable.weather3);
                            break;
                        case 4: //雷
                            tvWeather.setImageResource(R.drawable.weather4);
                            break;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            lineDelete.setVisibility(View.GONE);
            //日记ID,为0时是新增
            Bundle b = getIntent().getExtras();  //获取传递过来的数据
            // Without a non-empty "date" extra nothing is loaded: m_diaryId stays 0, and tvDate
            // and txtTime keep their layout text.
            if (b!= null && b.getString("date")!=null && !b.getString("date").isEmpty())
            {
                List<M_Condition> wheres = new ArrayList<M_Condition>();
                // Matches CreateDate at midnight of the given day, the same form Save_Click
                // writes. Only the first result is used when several match.
                wheres.add(new M_Condition("CreateDate",b.getString("date") + " 00:00:00"));
                wheres.add(new M_Condition("Status",0));
                List<Diary> list = objDBDiary.GetDiaryList(wheres,"");
                // The current time is the default for a new entry; the existing-entry branch below
                // overwrites it.
                txtTime.setText(typeConvert.getDateFormat(typeConvert.GetDate(0),"HH:mm"));
                if (list.size() == 0) {
                    m_diaryId = 0;
                    // The raw date string is kept so Save_Click can rebuild CreateDate from
                    // tvDate.
                    tvDate.setText(b.getString("date"));
                } else {
                    mOldDiary = list.get(0);
                    m_diaryId = list.get(0).Id;
                    txtTitle.setText(list.get(0).Title);
                    txtSummary.setText(list.get(0).Summary);
                    txtContent.setText(list.get(0).Content);
                    tvDate.setText(typeConvert.getDateFormat_short(list.get(0).CreateDate));
                    // CreateTime is stored as digits without a colon, so "0830" becomes "08:30" by
                    // inserting ":" at index 2.
                    StringBuffer sb = new StringBuffer(list.get(0).CreateTime);
                    txtTime.setText(sb.insert(2,":"));
                    lineDelete.setVisibility(View.VISIBLE);
                    // Humor and Weather hold spinner positions, so they are restored directly as
                    // selections.
                    cmbHumor.setSelection(list.get(0).Humor);
                    cmbWeather.setSelection(list.get(0).Weather);
                }
            }
        }catch (Exception ex){
            alertMsg(ex.getMessage());
        }
    }

    /**
     * 删除日记
     */
    public void Delete_Click(View view){
        // Deletion of m_diaryId runs only after the user confirms the dialog.
        answerDialog("确认删除?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    objDBDiary.DelDiary(m_diaryId);

                    toastMsg("删除成功");

                    // The upload runs in the background, so the screen closes below without
                    // waiting for it.
                    if (loginInfo.AutoSync) {
                        Cloud cloud = new Cloud(frmDiary.this);
                        cloud.IsRunAtBackground = true;
                        cloud.Upload(7, true);
                    }
                    appManager.getInstance().finishActivity(frmDiary.this);   //退出当前页面
                }catch (Exception ex) {
                    alertMsg(ex.getMessage());
                }
            }
        });
    }

    /**
     * 保存按钮触发的事件
     */
    public void Save_Click(View view){
        try {
            // A new entry starts blank. An existing one is reloaded from the database, so fields
            // not set here, such as Id and Guid, keep their stored values.
            Diary ctEdit = new Diary();
            if (m_diaryId != 0) {
                ctEdit = objDBDiary.GetDiary(m_diaryId);
            }
            ctEdit.Title = txtTitle.getText().toString().trim();
            ctEdit.Content = txtContent.getText().toString().trim();
            ctEdit.Summary = txtSummary.getText().toString().trim();
            // Rebuilt from the shown date plus midnight, matching the form onCreate queries by.
            ctEdit.CreateDate = typeConvert.ToDateTime(tvDate.getText().toString() + " 00:00:00");
            // The colon is stripped, so "08:30" is stored as "0830", which onCreate reverses.
            ctEdit.CreateTime = txtTime.getText().toString().replace(":","");
            // Positions are stored; they equal the keyValue values because both lists are ordered
            // 0..n.
            ctEdit.Humor = cmbHumor.getSelectedItemPosition();
            ctEdit.Weather = cmbWeather.getSelectedItemPosition();
            ctEdit.CreateUser = loginInfo.UserID;
            ctEdit.LastUpdateTime = typeConvert.GetDate(0);

            if (m_diaryId == 0)
            {
                // Only new entries get a random Guid; updates keep the one loaded from the
                // database.
                ctEdit.Guid = java.util.UUID.randomUUID().toString();
                objDBDiary.Add(ctEdit);
            }
            else
            {
                objDBDiary.Update(ctEdit);
            }

            toastMsg("保存成功");
            txtTitle.requestFocus();
            // Focus moves to the title and the soft keyboard is hidden before the screen closes.
            commonFun.hideSoftInput(this, txtTitle);
            if (loginInfo.AutoSync) {
                Cloud cloud = new Cloud(this);
                cloud.IsRunAtBackground = true;
                cloud.Upload(7, true);
            }
            appManager.getInstance().finishActivity(this);   //退出当前页面
        }catch (Exception ex){
            alertMsg(ex.getMessage());
        }
    }

    @Override
    public void Return_Click(View view) {
        CloseActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back event (repeat count 0), so holding the key does not repeat
        // the check. Returning true stops the default back handling from finishing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            CloseActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Time of the last unsaved-changes warning. It starts at 0, so the first exit with changes
     * always warns.
     */
    private long mExitTime;
    private void CloseActivity()
    {
        boolean isDataChanged = false;
        if (mOldDiary != null)
        {
            // Only title, summary and content are compared; changes to time, mood or weather do
            // not count as edits.
            isDataChanged = !mOldDiary.Title.equals(txtTitle.getText().toString())
                    || !mOldDiary.Summary.equals(txtSummary.getText().toString())
                    || !mOldDiary.Content.equals(txtContent.getText().toString());
        }
        // A first press with changes warns and records the time, and a second press within 2000 ms
        // closes. For example, warning at t=10000 and pressing at 11500 closes, while pressing at
        // 12500 warns again.
        if ((isDataChanged)
                && (System.currentTimeMillis() - mExitTime) > 2000)
        {
            toastMsg("还未保存,再按一次返回");
            mExitTime = System.currentTimeMillis();
        }else {
            appManager.getInstance().finishActivity(this);  //退出当前页面
        }
    }
}
