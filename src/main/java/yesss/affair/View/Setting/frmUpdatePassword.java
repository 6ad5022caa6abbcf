/*
 * Lets the logged-in user change their password or reset it through a security question.
 * Save_Click checks the three fields in order, compares the old password with the session copy in
 * loginInfo, then writes the new one both to the stored User record and to loginInfo.
 * ResetPass_Click shows the saved question, reads an answer through a single-text dialog and on a
 * match sets the password to "123" in the same two places.
 */
package yesss.affair.View.Setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.User;
import yesss.affair.Common.Function.appManager;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.basicActivity;
import yesss.affair.View.Public.frmSingleTxtUpdate;

public class frmUpdatePassword extends basicActivity {
    EditText txtPassword;
    EditText txtNewPassword;
    EditText txtNewPasswordConfirm;

    DBUserManager objDBUser = new DBUserManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_update_password);
        initActivity("设置 - 修改密码");

        try {
            txtPassword = findViewById(R.id.txtPassword);
            // When the current password is the reset value "123", the old-password field is
            // pre-filled so the user need not type it.
            if (loginInfo.PassWord.equals("123")) {
                txtPassword.setText(loginInfo.PassWord);
            }

            txtNewPassword = findViewById(R.id.txtNewPassword);
            txtNewPasswordConfirm = findViewById(R.id.txtNewPasswordConfirm);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void Save_Click(View v) {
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

            if (txtNewPasswordConfirm.getText().toString().isEmpty()) {
                txtNewPasswordConfirm.requestFocus();
                toastMsg("请输入确认新密码");
                return;
            }

            // The old password is matched ignoring case, so a stored "Abc" accepts a typed "aBC".
            if (!loginInfo.PassWord.toLowerCase().equals(typeConvert.ToString(txtPassword.getText()).toLowerCase())) {
                txtPassword.requestFocus();
                toastMsg("密码错误");
                return;
            }

            // New passwords need at least three characters: "ab" is rejected, "abc" passes.
            if (typeConvert.ToString(txtNewPassword.getText()).length() < 3) {
                txtNewPassword.requestFocus();
                toastMsg("密码太短,请重新输入");
                return;
            }

            // The confirmation is also compared ignoring case, but what gets saved is the exact
            // text of the new-password field.
            if (!typeConvert.ToString(txtNewPasswordConfirm.getText()).toLowerCase().equals(typeConvert.ToString(txtNewPassword.getText()).toLowerCase())) {
                txtNewPasswordConfirm.requestFocus();
                toastMsg("两次输入密码不一致");
                return;
            }

            // The record is reloaded by UserID, and the chained assignment keeps the session copy
            // and the stored record identical before Update writes it.
            User user = objDBUser.GetUser(loginInfo.UserID);
            loginInfo.PassWord = user.PassWord = typeConvert.ToString(txtNewPassword.getText());
            objDBUser.Update(user);

            toastSuccessMsg("保存成功");

            appManager.getInstance().finishActivity(this);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void ResetPass_Click(View v) {
        if (loginInfo.PassWordAsk.isEmpty()) {
            toastMsg("未设置重置密码的问题");
            return;
        }
        // The question is shown as a long toast because the dialog itself is opened with an empty
        // title.
        toastLongMsg("重置密码的问题:" + loginInfo.PassWordAsk);
        frmSingleTxtUpdate frm = new frmSingleTxtUpdate(this, "", "问题答案:", new frmSingleTxtUpdate.OnEditInputFinishedListener() {
            @Override
            public void editInputFinished(String value) {
                // The answer ignores case and surrounding spaces, so " Blue " matches a saved
                // "blue".
                if (loginInfo.PassWordAnswer.toUpperCase().trim().equals(value.toUpperCase().trim())) {
                    User user = objDBUser.GetUser(loginInfo.UserID);
                    // Setting "123" here pairs with the pre-fill check in onCreate, which puts
                    // this value into the old-password field on the next visit.
                    user.PassWord = "123";
                    loginInfo.PassWord = "123";
                    objDBUser.Update(user);

                    toastSuccessMsg("密码重置为 123");
                    appManager.getInstance().finishActivity(frmUpdatePassword.this);
                } else {
                    toastMsg("答案错误");
                }
            }
        });
        // The dialog is given a new EditText as its view before it is shown.
        EditText editText = new EditText(this);
        frm.setView(editText);
        frm.show();
    }
}
