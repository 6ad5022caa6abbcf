/*
 * Collects a suggestion and submits it through Cloud.Suggest, which reports back through the
 * SuggestCallBack handler. The callback shows whether the submission succeeded, hides the keyboard
 * and closes the screen. Leaving without submitting, by the back key or the return button, needs
 * two presses within two seconds.
 */
package yesss.affair.View;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.basicActivity;

public class frmSuggest extends basicActivity {
    EditText txtTitle;
    EditText txtEmail;
    EditText txtNikeName;
    EditText txtContent;
    /**
     * Time of the last back or return press that showed the warning. It starts at 0, so the first
     * press always shows the warning.
     */
    private long mExitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_suggest);

        initActivity("建议");
        try {
            txtTitle = (EditText) findViewById(R.id.txtTitle);
            txtEmail = (EditText) findViewById(R.id.txtEmail);
            txtContent = (EditText) findViewById(R.id.txtContent);
            txtNikeName = (EditText) findViewById(R.id.txtNikeName);
        }catch (Exception ex){
            alertMsg(ex.getMessage());
        }
    }

    public void Save_Click(View v) {
        try {
            if (txtContent.getText().toString().isEmpty()) {
                toastMsg("请填写建议项");
                return;
            }
            // The length is checked on the untrimmed text but the trimmed text is sent, so leading
            // or trailing spaces count towards the ten-character minimum.
            if (txtContent.getText().toString().length() < 10) {
                toastMsg("建议项写得有点简单,请写详细一点吧 :)");
                return;
            }

            // The title is sent with "[ad]" in front of it. An empty title is sent as just that
            // prefix.
            new Cloud(this).Suggest(
                    "[ad]" + txtTitle.getText().toString().trim(),
                    txtNikeName.getText().toString().trim(),
                    txtEmail.getText().toString().trim(),
                    txtContent.getText().toString().trim(),
                    SuggestCallBack);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    private Handler SuggestCallBack = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            try {
                String result = typeConvert.ToString(commonFun.getServiceReturn(msg));
                // Only a service return of exactly "S" counts as success. Any other value,
                // including an empty one, is shown as a failure.
                if (!result.equals("S")) {
                    result = "失败,请联系feedback@mail.example";
                }else {
                    result = "成功";
                }

                toastLongMsg("提交" + result);
                // The screen is closed after either result. The title field is focused first so
                // the soft keyboard can be hidden against it.
                txtTitle.requestFocus();
                commonFun.hideSoftInput(frmSuggest.this, txtTitle);
                appManager.getInstance().finishActivity(frmSuggest.this);
            } catch (Exception ex) {
                toastMsg(ex.getMessage());
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void Return_Click(View v) {
        CloseActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a held back key is handled here. Repeats fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            CloseActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void CloseActivity() {
        // Example: with a press at t, a second press at t plus 1500 ms closes the screen. A press
        // at t plus 2500 ms shows the warning again and restarts the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            toastMsg("还未提交,再按一次返回");
            mExitTime = System.currentTimeMillis();
        } else {
            appManager.getInstance().finishActivity(this);
        }
    }

}
