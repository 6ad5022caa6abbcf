/*
 * Runs a manual cloud sync: the user picks a recent time range and uploads, or downloads without a
 * range. Both actions need a saved private code and hand the work to a new Cloud instance bound to
 * this activity.
 */
package yesss.affair.View.Setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.R;
import yesss.affair.View.Public.basicActivity;

public class frmCloudSync extends basicActivity {
    Spinner cmbDate;
    DBUserManager objDBUser = new DBUserManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_cloud_sync);
        initActivity("设置 - 手动同步");

        try {
            cmbDate = (Spinner) findViewById(R.id.cmbDate);

            // Each entry pairs a label with a key that Upload_Click maps to a day count; selecting
            // position 0 makes the last 7 days the default.
            ArrayList<keyValue> modelList = new ArrayList<>();
            modelList.add(new keyValue("最近7天", "day7"));
            modelList.add(new keyValue("最近30天", "day30"));
            modelList.add(new keyValue("最近一年", "day365"));

            //设置适配器
            ArrayAdapter<keyValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modelList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbDate.setAdapter(adapter);
            cmbDate.setSelection(0);
        } catch (Exception e) {
            alertMsg(e.getMessage());
        }
    }

    /**
     * 上传到云端
     * @param view
     */
    public void Upload_Click(View view) {
        try {
            // Trimming means a code made only of spaces counts as missing.
            if (loginInfo.PrivateCode.trim().isEmpty()) {
                toastAlertMsg("请先在云设置保存狮有码");
                return;
            }

            if (cmbDate.getSelectedItem() == null) {
                toastAlertMsg("请先选择时间段");
                return;
            }

            final String item = ((keyValue) cmbDate.getSelectedItem()).getValue().toString();

            // Maps the selected key to days, e.g. "day30" becomes 30. "dayAll" (0) is not among
            // the spinner entries, and any unknown key falls back to 7.
            int day;
            switch (item) {
                case "day7":
                    day = 7;
                    break;
                case "day30":
                    day = 30;
                    break;
                case "day365":
                    day = 365;
                    break;
                case "dayAll":
                    day = 0;
                    break;
                default:
                    day = 7;
                    break;
            }

            Cloud clsCloud = new Cloud(this);

            clsCloud.Upload(day, false);
        } catch (Exception e) {
            alertMsg(e.getMessage());
        }
    }

    public void Download_Click(View view) {
        try {
            // Download takes no range, so only the private code is checked.
            if (loginInfo.PrivateCode.trim().isEmpty()) {
                toastAlertMsg("请先在云设置保存狮有码");
                return;
            }

            Cloud clsCloud = new Cloud(this);
            clsCloud.Download();
        } catch (Exception e) {
            alertMsg(e.getMessage());
        }
    }
}
