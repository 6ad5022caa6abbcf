/*
 * Base screen for the app's activities. onCreate applies the stored theme, prepares the sound
 * player and registers the screen with appManager's singleton; the back, Return and Exit handlers
 * later use that singleton to close screens. It also offers toast and dialog helpers that pair a
 * message with a sound. For barcodes, Scan_Click starts CaptureActivity, and onActivityResult
 * passes the reply to PreProcessActivityReturn, which writes the scanned text into the focused
 * input field.
 */
package yesss.affair.View.Public;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import yesss.affair.Common.Constant.messageType;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.Common.Function.sound;
import yesss.affair.Common.ScanBarcode.android.CaptureActivity;
import yesss.affair.R;

// 概要			：スキャン戻り処理、画面共通設定

public class basicActivity extends AppCompatActivity {
    /**
     * Created in onCreate and used by the message helpers, so those helpers must not run before
     * onCreate.
     */
    private sound mSound = null;

    /// <summary>
    /// 界面共通設定
    /// </summary>
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定テーマカラー
        themeMgr.setTheme(this);

        // 設定音声鳴らし
        mSound = new sound(this);

        appManager.getInstance().addActivity(this); // 加入管理器
    }

    // 設定タイトル
    protected void initActivity(String title) {
        // Needs a layout that contains txtTopTitle, so call this only after setContentView.
        TextView tv = (TextView) this.findViewById(R.id.txtTopTitle);
        tv.setText(title);
    }

    /// <summary>
    /// 返回处理
    /// </summary>
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 把当前界面在栈中删除
        appManager.getInstance().finishActivity(this);

    }

    public void Return_Click(View view) {
        appManager.getInstance().finishActivity(this);
    }

    public void Relogin_Click(View view) {

    }

    public void MainMenu_Click(View view) {

    }

    //设定Activity回调再处理
    public boolean PreProcessActivityReturn(int requestCode, int resultCode, Intent data) throws Exception {
        // A reply with no data, such as a scan screen closed without a result, counts as handled,
        // so callers stop there.
        if (data == null)
            return true;
        // Only a scan reply to the request that Scan_Click sends is taken here; any other code
        // pair returns false and is left to the caller.
        if (resultCode == messageType.ScanBarcode_Back && requestCode == messageType.ScanBarcode) {
            View v = getCurrentFocus();
            // Matching on the class name means subclasses such as AppCompatEditText also qualify.
            if (v != null && v.getClass().getSimpleName().indexOf("EditText") != -1) {
                EditText editText = (EditText) v;
                editText.setText(data.getStringExtra("result"));
                commonFun.enter(editText);
            } else {

                // If nothing is focused, or the focused view is not a text field, the scanned
                // value goes into the exception message so that onActivityResult can show it as an
                // alert toast.
                throw new Exception(getString(R.string.msg_position_text) + "\n"
                        + getString(R.string.msg_scan_result) + data.getStringExtra("result"));
            }
            return true;
        }
        return false;
    }

    //短信息询问
    protected void toastAlertMsg(String msg) {
        Toast tt = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        tt.show();

        // Sound errors are ignored, so the toast is still shown when playback fails.
        try {
            mSound.playAlertSound();
        } catch (Exception e) {
        }
    }

    //短信息询问
    protected void toastMsg(String msg) {
        Toast tt = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        tt.show();
    }

    //短信息询问 - 长时间
    protected void toastLongMsg(String msg) {
        Toast tt = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        tt.show();
    }

    //短信息询问
    protected void toastSuccessMsg(String msg) {
        Toast tt = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        tt.show();

        try {
            mSound.playSuccessSound();
        } catch (Exception e) {
        }
    }

    //长信息询问
    protected void alertMsg(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(getString(R.string.msg_prompt));
        // A null listener means the confirm button only closes the dialog.
        builder.setPositiveButton(getString(R.string.msg_confirm), null);

        try {
            mSound.playErrorSound();
        } catch (Exception e) {
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 显示 AlertDialog
     * @param message
     * @param positiveListener
     */
    protected void answerDialog(String message, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(getString(R.string.msg_ask));
        builder.setPositiveButton(getString(R.string.msg_confirm), positiveListener);
        // A null cancel listener just closes the dialog. The dialog also stays cancelable by back
        // or an outside touch, so positiveListener may never run.
        builder.setNegativeButton(getString(R.string.msg_cancel), null);
        try {
            mSound.playAlertSound();
        } catch (Exception e) {

        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void answerDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener NegativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(getString(R.string.msg_ask));
        builder.setPositiveButton(getString(R.string.msg_confirm), positiveListener);
        // Not cancelable: back and outside touches are ignored, so the dialog ends only through
        // one of the two buttons and its listener.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.msg_cancel), NegativeListener);
        try {
            mSound.playAlertSound();
        } catch (Exception e) {

        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /// <summary>
    /// 設定処理
    /// </summary>
    public void Setting_Click(View view) {
        toastSuccessMsg(getString(R.string.msg_coming_soon));
    }

    /// <summary>
    /// 終了処理
    /// </summary>
    public void Exit_Click(View view) {

        answerDialog(getString(R.string.msg_is_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only on confirm; cancel leaves the app running.
                appManager.getInstance().exit();
            }
        });

    }


    /// <summary>
    /// 二维码扫描画面
    /// </summary>
    public void Scan_Click(View view) {
        Intent i = new Intent(this, CaptureActivity.class);
        // PreProcessActivityReturn checks this request code to recognise the scan reply.
        startActivityForResult(i, messageType.ScanBarcode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Any exception from pre-processing, including the no-focus case, becomes an alert
            // toast with sound instead of crashing the screen.
            if (PreProcessActivityReturn(requestCode, resultCode, data))
                return;
        } catch (Exception ex) {
            this.toastAlertMsg(ex.getMessage());

        }
    }
}
