/*
 * Edits the logged-in user's cloud-sync settings: the private code, the auto-sync, diary and goal
 * flags, and which active affair types take part in sync. onCreate fills the controls from
 * loginInfo and loads the types into m_lstItem, which SearchData renders as a checkable list; the
 * Handler callback flips IsSync on the matching item and re-renders. Save_Click checks the
 * password and validates any newly typed code. It then writes the user row and every listed type,
 * mirroring the values into loginInfo. A stored code stays behind a "*****" mask until
 * ShowPrivateCode_Click reveals it after a password check.
 */
package yesss.affair.View.Setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yesss.affair.Common.DB.DBAffairTypeManager;
import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.Entity.AffairType;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.User;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.Common.Function.listAdspter;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.basicActivity;

public class frmCloudSetting extends basicActivity {
    EditText txtPassword;
    EditText txtPrivateCode;
    CheckBox chkAutoSync;
    CheckBox chkSyncDiary;
    CheckBox chkSyncGoal;
    Button btnViewPrivateCode;
    ListView listView;
    DBUserManager objDBUser = new DBUserManager();
    DBAffairTypeManager objDBAffairType = new DBAffairTypeManager();
    /**
     * Working copy of the listed affair types; checkbox toggles change IsSync here in memory, and
     * only a save writes it to the database.
     */
    List<AffairType> m_lstItem = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_cloud_setting);
        initActivity("设置 - 云同步设置");

        try {
            txtPassword = (EditText) findViewById(R.id.txtPassword);
            if (loginInfo.PassWord.equals("123")) {
                txtPassword.setText(loginInfo.PassWord);
            }

            txtPrivateCode = (EditText) findViewById(R.id.txtPrivateCode);

            chkAutoSync = (CheckBox) findViewById(R.id.chkAutoSync);
            chkSyncDiary = (CheckBox) findViewById(R.id.chkSyncDiary);
            chkSyncGoal = (CheckBox) findViewById(R.id.chkSyncGoal);
            btnViewPrivateCode = (Button) findViewById(R.id.btnViewPrivateCode);

            listView = (ListView) findViewById(R.id.list);

            // An existing code is shown as the literal "*****" mask and locked, and Save_Click
            // treats that exact text as unchanged. With no code yet there is nothing to reveal, so
            // the button is hidden.
            if (!loginInfo.PrivateCode.isEmpty()) {
                txtPrivateCode.setText("*****");
                commonFun.setReadOnly(txtPrivateCode, true);
            } else {
                btnViewPrivateCode.setVisibility(View.GONE);
            }

            chkAutoSync.setChecked(loginInfo.AutoSync);
            chkSyncDiary.setChecked(loginInfo.IsSyncDiary);
            chkSyncGoal.setChecked(loginInfo.IsSyncGoal);

            //绑定数据
            List<M_Condition> lstCondition = new ArrayList<M_Condition>();
            // Only types whose Status equals 0 are listed, sorted by TypeOrder.
            lstCondition.add(new M_Condition("Status", 0));

            String order = " order by TypeOrder";//排序

            for (AffairType item : objDBAffairType.GetAffairTypeList(lstCondition, order)) {
                m_lstItem.add(item);
            }

            SearchData();
        } catch (Exception e) {
            alertMsg(e.getMessage());
        }
    }

    /**
     * 保存
     * @param v
     */
    public void Save_Click(View v) {
        try {
            if (txtPrivateCode.getText().toString().isEmpty()) {
                txtPrivateCode.requestFocus();
                toastMsg("请输入狮有码");
                return;
            }

            // Case is ignored on both sides; a mismatch stops the save before the user row is
            // loaded.
            if (!loginInfo.PassWord.toLowerCase().equals(typeConvert.ToString(txtPassword.getText()).toLowerCase())) {
                txtPassword.requestFocus();
                toastMsg("密码错误");
                return;
            }

            //设置dbUser
            User objUserFinal =objDBUser.GetUser(loginInfo.UserID);
            loginInfo.AutoSync = objUserFinal.AutoSync = chkAutoSync.isChecked();
            loginInfo.IsSyncDiary = objUserFinal.IsSyncDiary = chkSyncDiary.isChecked();
            loginInfo.IsSyncGoal = objUserFinal.IsSyncGoal = chkSyncGoal.isChecked();

            // Validation runs only when the field holds something other than the mask, meaning a
            // new code was typed or the stored one was revealed. In the masked case objUserFinal
            // keeps the code read from the database.
            if (!txtPrivateCode.getText().toString().equals("*****")) {
                if (typeConvert.ToString(txtPrivateCode.getText()).length() < 6) {
                    txtPrivateCode.requestFocus();
                    toastMsg("狮有码太短,请重新输入");
                    return;
                }

                // Rejects any code containing "1234", or "abcd" in any case since only that test
                // lowercases the text; "x1234yz" and "QABCDq" both fail.
                if (typeConvert.ToString(txtPrivateCode.getText()).indexOf("1234") != -1 || typeConvert.ToString(txtPrivateCode.getText()).toLowerCase().indexOf("abcd") != -1) {
                    txtPrivateCode.requestFocus();
                    toastLongMsg("狮有码复杂度低,不能含有四个及以上[连续]的数字和字母");
                    return;
                }

                if (commonFun.containsFourConsecutiveSame(typeConvert.ToString(txtPrivateCode.getText()).toLowerCase())) {
                    txtPrivateCode.requestFocus();
                    toastLongMsg("狮有码复杂度低,不能含有四个及以上[相同]的数字和字母");
                    return;
                }

                // Stored upper-cased, so "Lion7x" is saved as "LION7X".
                objUserFinal.PrivateCode = typeConvert.ToString(txtPrivateCode.getText()).toUpperCase();
            }

            // A new code of 6 to 9 characters passes validation but needs confirmation. For
            // "LION7X" (6 characters) the dialog appears and the save happens only in its
            // listener, while the return below skips the direct path. A code of 10 or more
            // characters, or the unchanged mask, goes straight to the save below.
            if (!txtPrivateCode.getText().toString().equals("*****") && typeConvert.ToString(txtPrivateCode.getText()).length() < 10) {
                //提示是否继续
                answerDialog("狮有码太短,建议10位以上并包含字母数字,确认继续保存?", new DialogInterface.OnClickListener() {
                    // Repeats the direct save path: copy the code into loginInfo, update the user
                    // and every type, then close the screen.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            loginInfo.PrivateCode = objUserFinal.PrivateCode;
                            objDBUser.Update(objUserFinal);

                            for (AffairType item : m_lstItem) {
                                objDBAffairType.Update(item);
                            }

                            toastSuccessMsg("保存成功");
                            appManager.getInstance().finishActivity(frmCloudSetting.this);
                        } catch (Exception e) {
                            alertMsg(e.getMessage());
                        }
                    }
                });

                return;
            }

            loginInfo.PrivateCode = objUserFinal.PrivateCode;
            objDBUser.Update(objUserFinal);

            // Every type is written back, whether or not its checkbox was toggled.
            for (AffairType item : m_lstItem) {
                objDBAffairType.Update(item);
            }

            toastSuccessMsg("保存成功");
            appManager.getInstance().finishActivity(this);
        } catch (Exception e) {
            alertMsg(e.getMessage());
        }
    }

    /**
     * 显示狮有码
     * @param v
     */
    public void ShowPrivateCode_Click(View v) {
        if (!loginInfo.PassWord.toLowerCase().equals(typeConvert.ToString(txtPassword.getText()).toLowerCase())) {
            txtPassword.requestFocus();
            toastMsg("密码错误");
            return;
        }

        // Once unlocked, the field no longer equals the mask, so a later save revalidates the
        // revealed code and stores it again.
        commonFun.setReadOnly(txtPrivateCode, false);
        txtPrivateCode.setText(loginInfo.PrivateCode);
    }

    /**
     * 绑定数据
     */
    private void SearchData() {
        try {
            // One map per type holds the icon, the name, IsSync as the check state, the shared
            // Handler to notify, and the AffairType itself so the callback can tell which row
            // changed.
            List<Map<String, Object>> li = new ArrayList<Map<String, Object>>();

            for (AffairType item : m_lstItem) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("image", R.drawable.plan);
                map.put("mainContent", item.TypeName);
                map.put("isCheck", item.IsSync);

                map.put("chk", listCheckCallBack);

                map.put("selectObject", item);

                li.add(map);
            }

            // A fresh adapter is built on every call, so each toggle redraws the whole list from
            // m_lstItem.
            listAdspter adapter = new listAdspter(this, li);
            listView.setAdapter(adapter);

            commonFun.fixListViewHeight(listView);//设置listview自适应布局
        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    // 选择状态切换回调
    private Handler listCheckCallBack = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // The message carries the toggled AffairType, matched in m_lstItem by ID; arg2
                // holds the new state as an int converted to a boolean. The loop stops at the
                // first match, so with duplicate IDs only the first is updated.
                AffairType item = (AffairType) commonFun.getServiceReturn(msg);

                for (AffairType obj : m_lstItem) {
                    if (item.ID == obj.ID) {
                        obj.IsSync = typeConvert.IntToBoolen(msg.arg2);
                        break;
                    }
                }

                //绑定数据
                SearchData();
            } catch (Exception ex) {
                alertMsg(ex.getMessage());
            }

            super.handleMessage(msg);
        }
    };
}
