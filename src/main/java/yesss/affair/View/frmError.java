/*
 * Crash screen opened from a CustomActivityOnCrash intent, whose config onCreate keeps for the
 * restart action. Its actions are resetting the local database after two confirmations, sending
 * the crash details to the cloud suggestion service, showing and copying those details after five
 * taps, and restarting the app. The flags isResetDB and isSendReport make later taps only show a
 * toast. isSendReport is set only when the Handler receives the service reply.
 */
package yesss.affair.View;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import yesss.affair.Common.DB.DataCommon;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.basicActivity;

public class frmError extends basicActivity {
    /**
     * Kept for ReStart_Click, which passes it to the library's restart call.
     */
    private CaocConfig mConfig;
    private AlertDialog mDialog;
    /**
     * Counts taps on the report view and resets to 0 each time the details dialog opens.
     */
    int clickCount = 0;
    boolean isSendReport = false;
    boolean isResetDB = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_error);

        // The config is null when the screen is not opened from a crash intent. finish() does not
        // leave onCreate, so the rest of it still runs.
        mConfig = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        if (mConfig == null) {
            finish();
        }
    }

    /**
     * 重置本地数据库
     */
    public void ResetDB_Click(View view){
        if (isResetDB) toastMsg("本地数据库已重置");
        else
            answerDialog("确认要重置数据库?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    answerDialog("最后确认,重置后可通过同步重新下载数据", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // The database is deleted, then recreated. isResetDB is set only
                                // if both steps succeed, so a failed reset can be retried.
                                DataCommon.DeleteDB(frmError.this);
                                DataCommon.InitDB(frmError.this);
                                isResetDB = true;
                                toastMsg("删除成功");
                            }catch (Exception ex){
                                alertMsg(ex.getMessage());
                            }
                        }
                    });
                }
            });
    }

    /**
     * 发送错误日志
     */
    public void SendReport_Click(View view){
        if (isSendReport) toastMsg("报告已发送");
        else{
            String strError = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());
            try {
                Cloud cloud = new Cloud(this);
                // The reply arrives asynchronously on SuggestCallBack, so nothing is marked as
                // sent here.
                cloud.Suggest("内部错误报告", "内部错误报告", "内部错误报告",strError,SuggestCallBack);
            }catch (Exception ex){
                alertMsg(ex.getMessage());
            }
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread constructing the activity, so
     * replies are handled on that thread and can show toasts.
     */
    private Handler SuggestCallBack = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            try{
                // Only the reply "S" counts as success. isSendReport is set after any parsed
                // reply, so after a failure reply later taps still only toast.
                String reply = typeConvert.ToString(commonFun.getServiceReturn(msg));
                String resultText ="失败,请联系support@mail.example";
                if (reply.equals( "S")) resultText = "成功";
                toastLongMsg("提交" + resultText);
                isSendReport = true;
            }catch (Exception ex){
                toastMsg(ex.getMessage());
            }
            super.handleMessage(msg);
        }
    };

    public void reportView_click(View view){
        clickCount++;

        // Every fifth tap opens the dialog: taps 1 to 4 do nothing, and the fifth opens it and
        // resets the count to 0.
        if(clickCount >= 5){
            clickCount = 0;
            mDialog = new AlertDialog.Builder(this)
                    .setTitle("错误详情")
                    .setMessage(CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent()))
                    .setPositiveButton("关闭", null)
                    .setNeutralButton("复制日志", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            copyErrorToClipboard();
                        }
                    })
                    .create();
            mDialog.show();
            // The message view is looked up after show(), when the dialog's content exists; the
            // null check skips resizing when it is not found.
            TextView textView = (TextView) mDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);//设置字体大小
            }
        }
    }

    public void ReStart_Click(View view){

        CustomActivityOnCrash.restartApplication(this, mConfig);
    }

    private void copyErrorToClipboard() {
        // Copies the same full crash details the dialog shows, as a plain-text clip.
        String errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("错误信息", errorInformation);
        clipboard.setPrimaryClip(clip);
    }
}
