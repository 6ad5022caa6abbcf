/*
 * Dialog that asks for a password and a no-password checkbox. It hands both back through
 * OnEditInputFinishedListener when the user presses Enter in the field or taps Confirm; Cancel
 * closes it without calling the listener. The context passed in is cast to Activity to show the
 * keyboard, so it must be an Activity.
 */
package yesss.affair.View.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.R;

public class frmAnswerPassword extends AlertDialog implements View.OnClickListener {
    private OnEditInputFinishedListener mListener;
    private EditText etPassword;
    private Button btnConfrim, btnCancel;
    private Context mContext;
    private CheckBox chkNoPassword ;

    public frmAnswerPassword(Context context, OnEditInputFinishedListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frm_answer_password);

        etPassword = (EditText) findViewById(R.id.et_password);
        btnConfrim = (Button) findViewById(R.id.btn_confirm);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        chkNoPassword=(CheckBox)findViewById(R.id.chkNoPassword);

        etPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to the key-down half, so one press reports once; returning true
                // stops the Enter key from being handled further.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mListener.editInputFinished(etPassword.getText().toString(),chkNoPassword.isChecked());
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        if(loginInfo.PassWord.equals("123"))
            etPassword.setText(loginInfo.PassWord);

        btnConfrim.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // Posted with a 100 ms delay, so the keyboard request runs after onCreate has returned. It
        // throws ClassCastException if mContext is not an Activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                commonFun.showSoftInput((Activity)mContext);
            }
        }, 100);

        // Focus goes to the password field, so typed input and the Enter key land there.
        etPassword.requestFocus();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            // Confirm checks for a null listener; either way the dialog then closes.
            if (mListener != null) {
                String str = etPassword.getText().toString();
                mListener.editInputFinished(str,chkNoPassword.isChecked());
            }
            dismiss();
        } else {
            dismiss();
        }
    }

    public interface OnEditInputFinishedListener {
        /**
         * noPasswordFlg carries the checkbox state at the moment the input is finished.
         */
        void editInputFinished(String password,Boolean noPasswordFlg);
    }
}
