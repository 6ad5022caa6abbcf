/*
 * Shows the settings screen and saves each group of settings when its button is pressed. onCreate
 * fills the text boxes, checkbox and ring spinner from the in-memory loginInfo. Each save handler
 * validates its input, re-reads the user record through DBUserManager, changes the relevant
 * fields, copies them into loginInfo and writes the record back. Upload and download go through
 * Cloud. Both require a private code that has already been saved into loginInfo.
 */
package yesss.affair.View;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.User;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.sound;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.basicActivity;

public class frmSetting extends basicActivity {
    EditText txtPassword;
    EditText txtNewPassword;
    EditText txtPrivateCode;
    Spinner cmbDate;
    Spinner cmbRing;
    CheckBox chkAutoSync;
    /**
     * Every save re-reads the row with GetUser(loginInfo.UserID) and writes the whole model back
     * with Update, so fields that a handler does not touch keep their stored values.
     */
    DBUserManager objDBUser = new DBUserManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_setting);
        initActivity("设置");

        try {
            txtPassword = (EditText) findViewById(R.id.txtPassword);
            txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
            txtPrivateCode = (EditText) findViewById(R.id.txtPrivateCode);
            chkAutoSync = (CheckBox) findViewById(R.id.chkAutoSync);

            cmbDate = (Spinner) findViewById(R.id.cmbDate);
            cmbRing = (Spinner) findViewById(R.id.cmbRing);
            // The value strings "day7", "day30" and "dayAll" are the ones Upload_Click switches
            // on, so renaming one here means changing it there too.
            ArrayList dateList = new ArrayList();
            dateList.add(new keyValue("最近7天", "day7"));
            dateList.add(new keyValue("最近30天", "day30"));
            dateList.add(new keyValue("全部", "dayAll"));
            ArrayAdapter<keyValue> dateAdapter = new ArrayAdapter<keyValue>(
                    this, android.R.layout.simple_spinner_item, dateList);
            dateAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbDate.setAdapter(dateAdapter);
            cmbDate.setSelection(0);

            // The position in this list is what gets stored as BellType, because Ring_Click saves
            // getSelectedItemPosition() and not the keyValue value. Reordering these entries
            // therefore changes which ring an already saved BellType refers to.
            ArrayList ringList = new ArrayList();
            ringList.add(new keyValue("简短", "0"));
            ringList.add(new keyValue("大笨钟", "1"));
            ringList.add(new keyValue("布谷鸟", "2"));
            ringList.add(new keyValue("闹钟", "3"));
            ringList.add(new keyValue("集结号", "4"));
            ArrayAdapter<keyValue> ringAdapter = new ArrayAdapter<keyValue>(
                    this, android.R.layout.simple_spinner_item, ringList);
            ringAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbRing.setAdapter(ringAdapter);

            // These widgets show the values held in loginInfo, not values read from the database.
            // The password fields start empty.
            txtPrivateCode.setText(loginInfo.PrivateCode);
            chkAutoSync.setChecked(loginInfo.AutoSync);
            // BellType is used directly as a spinner index, so a stored value outside 0 to 4 would
            // fail here and be reported by the catch below.
            cmbRing.setSelection(loginInfo.BellType);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    @Override
    public void Return_Click(View v) {
        appManager.getInstance().finishActivity(this);
    }

    public void SavePassword_Click(View v) {
        try {
            if (txtPassword.getText().toString().isEmpty()) {
                txtPassword.requestFocus();
                toastMsg("请输入原密码");
                return;
            }
            if (txtNewPassword.getText().toString().isEmpty()) {
                txtNewPassword.requestFocus();
                toastMsg("请输入新密码");
                return;
            }

            // Both sides are lower-cased, so the old password is checked without regard to case.
            // For example, "Abc" matches a stored "abc".
            String currertPassword = loginInfo.PassWord.toLowerCase();
            String oldPassword = typeConvert.ToString(txtPassword.getText()).toLowerCase();
            if (!currertPassword.equals(oldPassword)) {
                txtPassword.requestFocus();
                toastMsg("密码错误");
                return;
            }
            // The minimum is three characters. The new password is saved exactly as typed, without
            // lower-casing.
            if (typeConvert.ToString(txtNewPassword.getText()).length() < 3) {
                txtNewPassword.requestFocus();
                toastMsg("密码太短,请重新输入");
                return;
            }

            User model = objDBUser.GetUser(loginInfo.UserID);
            model.PassWord = typeConvert.ToString(txtNewPassword.getText());
            // loginInfo is changed alongside the record so the running session sees the new
            // password without logging in again.
            loginInfo.PassWord = model.PassWord;
            objDBUser.Update(model);
            toastSuccessMsg("保存成功");

        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void SavePrivateCode_Click(View v) {
        try {
            if (txtPrivateCode.getText().toString().isEmpty()) {
                txtPrivateCode.requestFocus();
                toastMsg("请输入狮有码");
                return;
            }
            // A private code must have at least six characters. "12345" is rejected and "123456"
            // passes.
            if (typeConvert.ToString(txtPrivateCode.getText()).length() < 6) {
                txtPrivateCode.requestFocus();
                toastMsg("狮有码太短,请重新输入");
                return;
            }

            User model = objDBUser.GetUser(loginInfo.UserID);
            // The auto-sync checkbox has no save action of its own. Its state is persisted only
            // when the private code is saved.
            model.AutoSync = chkAutoSync.isChecked();
            loginInfo.AutoSync = model.AutoSync;

            model.PrivateCode = typeConvert.ToString(txtPrivateCode.getText());
            loginInfo.PrivateCode = model.PrivateCode;
            objDBUser.Update(model);
            toastSuccessMsg("保存成功");
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void Ring_Click(View v) {
        try {
            User model = objDBUser.GetUser(loginInfo.UserID);
            // Saves the spinner position and then plays that ring as a preview through
            // sound.PlayRing.
            model.BellType = cmbRing.getSelectedItemPosition();
            loginInfo.BellType = model.BellType;
            objDBUser.Update(model);

            sound.PlayRing(this, loginInfo.BellType);
            toastMsg("保存成功");

        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void Upload_Click(View v) {
        try {
            // This checks the saved private code in loginInfo, not the text box. A code that is
            // typed but not saved still blocks the upload.
            if (loginInfo.PrivateCode.trim().isEmpty()) {
                toastMsg("请先保存狮有码");
                return;
            }
            if (cmbDate.getSelectedItem() == null) {
                toastAlertMsg("请先选择时间段");
                return;
            }
            // For example, picking the second entry gives "day30", so Upload is called with 30.
            // The second argument is always false from this screen.
            String selectedRange = ((keyValue) cmbDate.getSelectedItem()).getValue().toString();
            // 0 uploads everything; unknown values fall back to 7 days
            int dayCount = 7;
            switch (selectedRange) {
                case "day7":
                    dayCount = 7;
                    break;
                case "day30":
                    dayCount = 30;
                    break;
                case "dayAll":
                    dayCount = 0;
                    break;
            }
            new Cloud(this).Upload(dayCount, false);

        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void Download_Click(View v) {
        try {
            // Same precondition as Upload_Click. A blank or whitespace-only saved code stops the
            // download before Cloud is created.
            if (loginInfo.PrivateCode.trim().isEmpty()) {
                toastMsg("请先保存狮有码");
                return;
            }
            new Cloud(this).Download();

        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

}
