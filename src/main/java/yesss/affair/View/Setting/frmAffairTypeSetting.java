/*
 * Lists the active affair types and lets the user add, edit and delete them, writing each change
 * to the database as it happens. SearchData reloads the types through DBAffairTypeManager and
 * rebuilds the list adapter after each successful add, edit or delete. Tapping a row opens
 * frmAffairTypeUpdate, whose listener writes the edited type back. The delete path arrives through
 * listCallBack, which refuses to delete while any affair still uses the type. New types are typed
 * into txtItem and added either by the button or by the Enter key.
 */
package yesss.affair.View.Setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.DB.DBAffairTypeManager;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.AffairType;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.Common.Function.listAdspter;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.basicActivity;

public class frmAffairTypeSetting extends basicActivity {

    ListView listView;
    EditText txtItem;
    /**
     * Replaced on each SearchData call; holds the types last loaded for the list.
     */
    List<AffairType> m_lstItem = new ArrayList<AffairType>();
    /**
     * Set by listCallBack before the confirm dialog opens and read again in its click handler, so
     * the handler deletes the type captured when the message arrived.
     */
    AffairType typeToDelete;
    DBAffairTypeManager objDBAffairType = new DBAffairTypeManager();

    /**
     * Each list row carries this handler under the imageBtn key. The object pulled from the
     * message by commonFun.getServiceReturn is taken as the AffairType to delete, and the user
     * must confirm before anything is removed.
     */
    private Handler listCallBack = new Handler() {
        public void handleMessage(Message msg) {
            try {
                typeToDelete = (AffairType) commonFun.getServiceReturn(msg);
                answerDialog("确认删除[ " + typeToDelete.TypeName + " ]?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            List<M_Condition> conditions = new ArrayList<M_Condition>();
                            conditions.add(new M_Condition("TypeID", typeToDelete.ID));
                            // Any affair with this TypeID blocks the delete.
                            List<Affair> lstAffair = new DBAffairManager().GetAffairList(conditions, "");
                            if (lstAffair.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                int i = 0;
                                for (Affair affair : lstAffair) {
                                    sb.append(MessageFormat.format("\n{0} {1}", typeConvert.getDateFormat_short(affair.BeginDate), affair.AffairName));
                                    i++;
                                    // The message lists at most three affairs, each as a short
                                    // date and a name. With five linked affairs it shows the first
                                    // three, then a line with an ellipsis.
                                    if (i >= 3) {
                                        sb.append("\n...");
                                        break;
                                    }
                                }

                                alertMsg("该类型已关联事务,不能删除\n关联事务:" + sb.toString());
                                return;
                            }
                            objDBAffairType.Del(typeToDelete.ID);
                            // Reload so the removed row disappears.
                            SearchData();
                        } catch (Exception ex) {
                            alertMsg(ex.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
                alertMsg(ex.getMessage());
                super.handleMessage(msg);
            }
        }
    };
    private AdapterView.OnItemClickListener listOnClickCallBack = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View v, int position,
                                long arg3) {
            try {
                // Rows are the maps built in SearchData, and selectObject holds the AffairType
                // shown on that row.
                HashMap<String, Object> map = (HashMap<String, Object>) arg0.getItemAtPosition(position);
                AffairType affairType = (AffairType) map.get("selectObject");
                frmAffairTypeUpdate alertDialog = new frmAffairTypeUpdate(frmAffairTypeSetting.this, affairType,
                        new frmAffairTypeUpdate.OnEditInputFinishedListener() {
                            @Override
                            public void editInputFinished(AffairType affairType) {
                                // The dialog has already written name, order and colour into this
                                // same object, so Update stores those edits directly.
                                objDBAffairType.Update(affairType);
                                toastSuccessMsg("修改成功");
                                SearchData();
                            }
                        });
                // AlertDialog checks at creation whether its view can take text input and blocks
                // the soft keyboard if it cannot. Supplying an EditText keeps the keyboard usable
                // in the layout the dialog sets in its own onCreate.
                alertDialog.setView(new EditText(frmAffairTypeSetting.this));
                alertDialog.show();
            } catch (Exception ex) {
                alertMsg(ex.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_affair_type_setting);
        initActivity("设置 - 事务类型设置");
        try {
            txtItem = (EditText) findViewById(R.id.txtItem);
            listView = (ListView) findViewById(R.id.list);
            listView.setOnItemClickListener(listOnClickCallBack);

            txtItem.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter adds an item. Returning true consumes that event,
                    // so the field does not handle the Enter itself.
                    if (keyCode == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        AddItem();
                        return true;
                    }
                    return false;
                }
            });

            SearchData();
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    public void AddItem_Click(View view) {
        AddItem();
    }

    /**
     * Nothing is written here, because adds, edits and deletes are stored as they happen. This
     * only confirms and closes the screen.
     */
    public void Save_Click(View view) {
        try {
            toastSuccessMsg("保存成功");
            appManager.getInstance().finishActivity(this);
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    private void AddItem() {
        try {
            // A blank or whitespace-only entry puts the cursor back in the field and opens the
            // keyboard instead of adding.
            if (txtItem.getText().toString().trim().length() == 0) {
                txtItem.requestFocus();
                commonFun.showSoftInput(this);
                return;
            }
            String itemText = txtItem.getText().toString().trim();
            // Length is checked after trimming. A 16-character name is rejected, while 15
            // characters with surrounding spaces pass.
            if (itemText.length() > 15) {
                toastMsg("不能大于15个字符,太长看不见");
                return;
            }

            AffairType affairType = new AffairType();
            affairType.TypeName = itemText;
            // New types start with fixed colour and font size and order 0. Colour and order can be
            // changed later through frmAffairTypeUpdate.
            affairType.Color = -32704;
            affairType.TypeOrder = 0;
            affairType.FontSize = 10;
            affairType.CreateUser = loginInfo.UserID;
            // Each new type gets a fresh random Guid; the ID field is not set here.
            affairType.Guid = UUID.randomUUID().toString();
            //insert DB
            objDBAffairType.Add(affairType);
            // Clear and refocus the field for the next entry, then hide the keyboard and reload.
            txtItem.setText("");
            txtItem.requestFocus();
            commonFun.hideSoftInput(this, txtItem);
            SearchData();
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    private void SearchData() {
        try {
            List<M_Condition> conditions = new ArrayList<M_Condition>();
            // Only types with Status 0 are shown, sorted by TypeOrder, so a type with order 0
            // comes before one with order 2.
            conditions.add(new M_Condition("Status", 0));
            m_lstItem = objDBAffairType.GetAffairTypeList(conditions, " order by TypeOrder");
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (AffairType affairType : m_lstItem) {
                // selectObject is read back by the item click listener, and imageBtn carries the
                // delete handler for that row.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("image", R.drawable.plan);
                map.put("mainContent", affairType.TypeName);
                map.put("selectObject", affairType);
                map.put("imageBtn", listCallBack);
                list.add(map);
            }

            listView.setAdapter(new listAdspter(this, list));
            commonFun.fixListViewHeight(listView);
        } catch (Exception ex) {
            // Load failures only show a toast, whereas the other handlers use an alert dialog.
            toastMsg(ex.getMessage());
        }
    }

}
