/*
 * Shows the settings menu, where each click handler opens another settings, help or feedback
 * screen and reports launch failures as a toast. On creation it also asks the Cloud helper for a
 * sponsor link; the reply arrives through the GetSponsorLinkCallBack handler. That handler stores
 * the link in SponsorLink and reveals the sponsor row, so SponsorClick only has something to open
 * once a reply with a non-empty link has come back.
 */
package yesss.affair.View.Setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.basicActivity;
import yesss.affair.View.frmAbout;
import yesss.affair.View.frmHelper;
import yesss.affair.View.frmSuggest;

public class frmSystemSetting extends basicActivity {
    RelativeLayout rl_Sponsor;
    String SponsorLink = "";

    /**
     * Receives the sponsor-link reply; all errors are swallowed, so a bad reply simply leaves the
     * row unchanged.
     */
    private Handler GetSponsorLinkCallBack = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // With no login version recorded the reply is ignored and SponsorLink keeps its
                // empty default; the early return also skips super.handleMessage.
                if (loginInfo.Version == null || loginInfo.Version.trim().isEmpty()) {
                    return;
                }

                String url = typeConvert.ToString(commonFun.getServiceReturn(msg));
                if (url.isEmpty()) {
                    return;
                }

                // The link must be stored before the row is shown so a click on the revealed row
                // never opens an empty address.
                SponsorLink = url;
                rl_Sponsor.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_system_setting);
        initActivity("设置");

        // Assigned before the request starts because the callback writes to this view.
        rl_Sponsor = findViewById(R.id.rl_Sponsor);
        // A failure while starting the request is ignored so the settings page still opens without
        // the sponsor row.
        try {
            Cloud cloudAffairs = new Cloud(this);
            cloudAffairs.IsRunAtBackground = true;
            cloudAffairs.GetSponsorLink(GetSponsorLinkCallBack);
        } catch (Exception ignored) {
        }
    }

    public void About_Click(View v) {
        try {
            startActivity(new Intent(this, frmAbout.class));
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void UpdatePasswordClick(View v) {
        try {
            startActivity(new Intent(this, frmUpdatePassword.class));
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void SettingClick(View v) {
        try {
            startActivity(new Intent(this, frmSettingNormal.class));
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void Help_Click(View v) {
        try {
            startActivity(new Intent(this, frmHelper.class));
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void CloudSettingClick(View v) {
        try {
            startActivity(new Intent(this, frmCloudSetting.class));
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void CloudSyncClick(View v) {
        try {
            startActivity(new Intent(this, frmCloudSync.class));
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void AffairTypeClick(View v) {
        try {
            startActivity(new Intent(this, frmAffairTypeSetting.class));
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    public void Suggest_Click(View v) {
        try {
            startActivity(new Intent(this, frmSuggest.class));
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    /**
     * Hands SponsorLink to whatever app handles a view action for that URI; a failed launch is
     * shown in an alert rather than a toast.
     */
    public void SponsorClick(View v) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(SponsorLink);
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }
}
