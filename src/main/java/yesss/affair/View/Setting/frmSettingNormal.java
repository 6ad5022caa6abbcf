/*
 * Edits general preferences: the alarm ring, whether the welcome page shows, the password-recovery
 * question and answer, and the colour theme. onCreate loads them from loginInfo, SPUtil and
 * themeMgr. save() writes the ring and recovery fields to the user row and loginInfo, the welcome
 * flag to SPUtil and the theme to themeMgr. A stored answer stays masked until
 * ViewPassWordAnswer_Click verifies the password and sets isViewPassAnswer. That flag then also
 * forces password re-entry when a changed question or answer is saved, and a theme change restarts
 * the app.
 */
package yesss.affair.View.Setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;

import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.User;
import yesss.affair.Common.Function.SPUtil;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.Common.Function.sound;
import yesss.affair.R;
import yesss.affair.View.Public.basicActivity;
import yesss.affair.View.Public.frmSingleTxtUpdate;
import yesss.affair.View.Public.themeMgr;

public class frmSettingNormal extends basicActivity {
    CheckBox chkShowWelcome;
    EditText txtPassWordAnswer;
    EditText txtPassWordAsk;
    RadioButton mRdo1, mRdo2, mRdo3, mRdo4;
    Button btnViewPassWordAnswer;
    Spinner cmbRing;
    /**
     * Set only after the password check in ViewPassWordAnswer_Click; it decides whether save() may
     * overwrite the recovery question and answer.
     */
    boolean isViewPassAnswer = false;
    DBUserManager objDBUser = new DBUserManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_setting_ring);
        initActivity("设置 - 常规设置");

        try {
            cmbRing= (Spinner) findViewById(R.id.cmbRing);
            chkShowWelcome = (CheckBox) findViewById(R.id.chkShowWelcome);
            txtPassWordAnswer = (EditText) findViewById(R.id.txtPassWordAnswer);
            txtPassWordAsk = (EditText) findViewById(R.id.txtPassWordAsk);
            mRdo1 = (RadioButton) findViewById(R.id.rdoOrder1);
            mRdo2 = (RadioButton) findViewById(R.id.rdoOrder2);
            mRdo3 = (RadioButton) findViewById(R.id.rdoOrder3);
            mRdo4 = (RadioButton) findViewById(R.id.rdoOrder4);
            btnViewPassWordAnswer = (Button) findViewById(R.id.btnViewPassWordAnswer);

            // Positions 0 to 4 line up with the stored BellType, so the ring is set and read by
            // spinner position rather than by the entry's value.
            ArrayList<keyValue> modelList = new ArrayList<>();
            modelList.add(new keyValue("简短", "0"));
            modelList.add(new keyValue("大笨钟", "1"));
            modelList.add(new keyValue("布谷鸟", "2"));
            modelList.add(new keyValue("闹钟", "3"));
            modelList.add(new keyValue("集结号", "4"));

            //设置适配器
            ArrayAdapter<keyValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modelList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbRing.setAdapter(adapter);
            cmbRing.setSelection(loginInfo.BellType);

            // The welcome page counts as shown when no preference has been stored yet.
            chkShowWelcome.setChecked(SPUtil.getBoolean(this, SPUtil.SHOW_WELCOME, true));

            // An existing answer appears as the "*****" mask and is locked; save() writes the mask
            // back only if the real answer was revealed first.
            if (!loginInfo.PassWordAnswer.isEmpty()) {
                txtPassWordAnswer.setText("*****");
                commonFun.setReadOnly(txtPassWordAnswer, true);
            } else {
                btnViewPassWordAnswer.setVisibility(View.GONE);
            }
            txtPassWordAsk.setText(loginInfo.PassWordAsk);

            int currentTheme = themeMgr.getCurrentTheme();
            // Theme codes map to radios as GREEN→rdo1, BLUE→rdo2, GRAY→rdo3 and Red→rdo4.
            // GetSelectedTheme must mirror this mapping. Unknown codes select rdo1.
            switch (currentTheme) {
                case themeMgr.GREEN:
                    mRdo1.setChecked(true);
                    break;
                case themeMgr.BLUE:
                    mRdo2.setChecked(true);
                    break;
                case themeMgr.GRAY:
                    mRdo3.setChecked(true);
                    break;
                case themeMgr.Red:
                    mRdo4.setChecked(true);
                    break;
                default:
                    mRdo1.setChecked(true);
                    break;
            }
        } catch (Exception e) {
            alertMsg(e.getMessage());
        }
    }

    /**
     * Any state other than rdo1, rdo2 or rdo4 being checked yields GRAY.
     */
    private int GetSelectedTheme() {
        if (mRdo1.isChecked()) {
            return themeMgr.GREEN;
        }

        if (mRdo2.isChecked()) {
            return themeMgr.BLUE;
        }

        if (mRdo4.isChecked()) {
            return themeMgr.Red;
        }

        return themeMgr.GRAY;
    }

    public void Save_Click(View v) {
        // Re-entry is demanded only when the answer has been revealed, a question is already
        // stored, and the question or answer text differs from the stored value; otherwise save()
        // runs at once.
        if (isViewPassAnswer && !loginInfo.PassWordAsk.isEmpty() && (!txtPassWordAsk.getText().toString().equals(loginInfo.PassWordAsk) || !txtPassWordAnswer.getText().toString().equals(loginInfo.PassWordAnswer))) {
            toastLongMsg("修改了密码提示问题和答案,请输入密码确认");

            final frmSingleTxtUpdate d = new frmSingleTxtUpdate(this, "", "输入密码:", new frmSingleTxtUpdate.OnEditInputFinishedListener() {
                @Override
                public void editInputFinished(String text) {
                    // Both strings are trimmed and upper-cased, so " Abc" matches "abc".
                    if (loginInfo.PassWord.toUpperCase().trim().equals(text.toUpperCase().trim())) {
                        save();
                    } else {
                        toastMsg("密码错误");
                    }
                }
            });

            d.setView(new EditText(this));
            d.show();
        } else {
            save();
        }
    }

    /**
     * 试听声音
     * @param v
     */
    public void ListenRing_Click(View v) {
        try {
            // The selected position is the ring index, the same number save() stores as BellType.
            sound.PlayRing(this, cmbRing.getSelectedItemPosition());
        } catch (Exception e) {
            alertMsg(e.getMessage());
        }
    }

    /**
     * 保存
     */
    private void save() {
        boolean isRestartApp = false;

        try {
            //检测主题刷新,需要重启程序
            if (themeMgr.getCurrentTheme() != GetSelectedTheme()) {
                isRestartApp = true;
            }

            User objUser = objDBUser.GetUser(loginInfo.UserID);
            loginInfo.BellType = objUser.BellType = cmbRing.getSelectedItemPosition();

            // Question and answer must be filled together: a question with an empty answer aborts
            // here, before the user row is updated.
            if (!txtPassWordAsk.getText().toString().trim().isEmpty() || !txtPassWordAnswer.getText().toString().trim().isEmpty()) {
                if (txtPassWordAsk.getText().toString().trim().isEmpty() || txtPassWordAnswer.getText().toString().trim().isEmpty()) {
                    toastAlertMsg("密码问题和答案需一起填写");
                    return;
                }
            }

            // Unless revealed, the answer field still holds the mask, so both fields are written
            // only when the answer was revealed or none was stored.
            if (isViewPassAnswer || loginInfo.PassWordAnswer.isEmpty()) {
                loginInfo.PassWordAsk = objUser.PassWordAsk = txtPassWordAsk.getText().toString().trim();
                loginInfo.PassWordAnswer = objUser.PassWordAnswer = txtPassWordAnswer.getText().toString().trim();
            }

            objDBUser.Update(objUser);

            // 保存欢迎页的显示偏好状态
            SPUtil.putBoolean(this, SPUtil.SHOW_WELCOME, chkShowWelcome.isChecked());

            // 保存当前主题设置
            themeMgr.setCurrentTheme(this, GetSelectedTheme());

            if (isRestartApp) {
                toastMsg("保存成功,程序将重启,请稍候...");

                // After a 1-second delay, schedules a one-shot launch intent 1 second ahead
                // through AlarmManager and exits the app, so the launcher activity starts again
                // with the new theme. This activity itself is finished right away below.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 创建启动主活动的Intent
                        Intent intent = getBaseContext().getPackageManager().
                                getLaunchIntentForPackage(getBaseContext().getPackageName());

                        // 设置延迟启动主活动，确保用户有足够的时间看到Toast消息
                        PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(),
                                0, intent, PendingIntent.FLAG_ONE_SHOT);

                        // 获取系统的AlarmManager服务
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                        // 设置闹钟，确保主线程有足够的时间来处理Toast消息
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 延迟1秒启动主活动

                        // 结束当前应用
                        appManager.getInstance().exit();
                    }
                }, 1000); // 设置延迟1秒

                appManager.getInstance().finishActivity(this);
            } else {
                toastMsg("保存成功");
                appManager.getInstance().finishActivity(this);
            }
        } catch (Exception e) {
            alertMsg(e.getMessage());
        }
    }

    /**
     * 查看密码答案
     * @param btn
     */
    public void ViewPassWordAnswer_Click(View btn) {
        // Nothing to reveal when no answer is stored; the button is already hidden in that case.
        if (loginInfo.PassWordAnswer.isEmpty()) {
            return;
        }

        final frmSingleTxtUpdate d = new frmSingleTxtUpdate(this, "", "输入密码:", new frmSingleTxtUpdate.OnEditInputFinishedListener() {
            @Override
            public void editInputFinished(String pwd) {
                // Uses the same trimmed, case-insensitive check as Save_Click; on success the
                // field is unlocked, shows the real answer and isViewPassAnswer is set.
                if (loginInfo.PassWord.toUpperCase().trim().equals(pwd.toUpperCase().trim())) {
                    commonFun.setReadOnly(txtPassWordAnswer, false);
                    txtPassWordAnswer.setText(loginInfo.PassWordAnswer);
                    isViewPassAnswer = true;
                } else {
                    toastMsg("密码错误");
                }
            }
        });

        d.setView(new EditText(this));
        d.show();
    }
}
