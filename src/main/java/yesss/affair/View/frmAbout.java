/*
 * Shows the app version and handles update checks. onCreate writes loginInfo.Version into the
 * version label. CheckUpdate_Click calls Cloud.CheckUpdateV2 with that version, and
 * CheckUpdateV2CallBack compares the returned version with it case-insensitively; when they differ
 * it asks the user, then opens frmDownloadApk with the returned url. CheckUpdateCallBack handles a
 * pipe-delimited reply and opens the download address through an ACTION_VIEW intent instead.
 */
package yesss.affair.View;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.GetVersionResult;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.JsonUtil;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.basicActivity;
import yesss.affair.View.Public.frmDownloadApk;

public class frmAbout extends basicActivity {
    TextView tvVersion;
    /**
     * Set by CheckUpdateCallBack before the dialog appears and read later when the user confirms,
     * so it holds the address from the most recent reply with a differing version.
     */
    String downloadUrl = "";
    private Handler CheckUpdateCallBack = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // With no local version there is nothing to compare, so the reply is ignored
                // without any message.
                if (loginInfo.Version == null || loginInfo.Version.trim().isEmpty()) {
                    return;
                }

                // 返回格式: 版本|下载地址|说明
                Object ret = commonFun.getServiceReturn(msg);
                String[] values = typeConvert.ToString(ret).split("\\|");
                // Anything other than exactly three fields is ignored, so a description that
                // itself contains a | causes the whole reply to be dropped silently.
                if (values.length != 3)
                    return;

                // Both sides are trimmed and lowercased, so "V1.2 " and "v1.2" count as the same
                // version.
                if (values[0].trim().toLowerCase().equals(loginInfo.Version.trim().toLowerCase())) {
                    toastMsg("已经是最新版本");
                    return;
                } else
                    downloadUrl = values[1].trim();

                answerDialog("检测到最新版本 "
                        + values[0].trim().toLowerCase() + ",是否需要更新?" + values[2].trim(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // Any failure to start the viewing activity for this address is
                            // reported through alertMsg.
                            Uri content_url = Uri.parse(downloadUrl);
                            intent.setData(content_url);
                            startActivity(intent);
                        } catch (Exception ex) {
                            alertMsg(ex.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
                toastMsg(ex.getMessage());
                super.handleMessage(msg);
            }
        }
    };
    //检查更新2.0
    private Handler CheckUpdateV2CallBack = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (loginInfo.Version == null || loginInfo.Version.trim().isEmpty()) {
                    return;
                }

                Object ret = commonFun.getServiceReturn(msg);
                String str = typeConvert.ToString(ret);
                if (str.isEmpty()) return;

                // Final so that the dialog's click listener can still read its url after this
                // method has returned.
                final GetVersionResult obj = JsonUtil.jsonToObject(str, GetVersionResult.class);
                if (obj == null)
                    return;

                // Same trimmed, case-insensitive match as the pipe-delimited handler; a null
                // version or message field throws and ends in the toast from the catch.
                if (obj.version.trim().toLowerCase().equals(loginInfo.Version.trim().toLowerCase())) {
                    toastMsg("已经是最新版本");
                    return;
                }

                answerDialog("检测到最新版本 "
                        + obj.version.trim().toLowerCase() + ",是否需要更新?\n" + obj.message.trim(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // frmDownloadApk receives the address under the "url" extra key.
                        Intent intent = new Intent(frmAbout.this, frmDownloadApk.class);
                        intent.putExtra("url", obj.url);
                        startActivity(intent);
                    }
                });
            } catch (Exception ex) {
                toastMsg(ex.getMessage());
                super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_about);

        initActivity("关于");

        try {
            tvVersion = (TextView) findViewById(R.id.tvVersion);
            tvVersion.setText("V" + loginInfo.Version);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void CheckUpdate_Click(View view) {
        try {
            new Cloud(this).CheckUpdateV2(loginInfo.Version, CheckUpdateV2CallBack);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    @Override
    public void Return_Click(View v) {
        appManager.getInstance().finishActivity(this);
    }

    public void openWebsite(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example")));
    }

    // 连续点击超过10次时故意触发异常
    public void Name_Click(View view) {

        // Ten clicks do nothing; the eleventh resets the counter to 0 and then divides by zero,
        // throwing ArithmeticException out of the click method.
        ClickCount++;
        if (ClickCount > 10) {
            ClickCount = 0;
            int test = 10 / 0;
        }
    }

    /**
     * Counts Name_Click calls for this activity instance and starts again at 0 whenever a new
     * instance is created.
     */
    int ClickCount = 0;
}
