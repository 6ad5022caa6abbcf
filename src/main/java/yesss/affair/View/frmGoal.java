/*
 * Edits one checklist goal (a name, a privacy switch and a list of text items, each checked or
 * not) stored through DBGoalManager. onCreate loads the goal whose id comes in the intent extras
 * and parses its Detail string into m_lstItem, clearing every check if the daily reset is due;
 * with no extras it starts a new goal. Every edit changes m_lstItem and then calls SearchData,
 * which rebuilds the list adapter from it. Row buttons send Messages to the Handler fields, which
 * find the item by its text. Leaving by the back key or the buttons goes through CloseActivity,
 * which saves and may start a cloud upload.
 */
package yesss.affair.View;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import yesss.affair.Common.DB.DBGoalManager;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.Goal;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.Common.Function.goalListAdapter;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.SwitchButton;
import yesss.affair.View.Public.basicActivity;
import yesss.affair.View.Public.frmSingleTxtUpdate;

public class frmGoal extends basicActivity {

    EditText txtName;
    EditText txtItem;
    SwitchButton chkProtect;    //隐私保护

    LinearLayout lineDelete;
    ListView listView;
    Button btnEditModel;    //编辑模式切换
    Button btnReset;        //重置

    /**
     * Items in stored order. The text is the key every handler matches on, and the value is 0 for
     * unchecked and nonzero for checked.
     */
    List<keyValue> m_lstItem = new ArrayList<keyValue>();
    /**
     * A value of 0 means a new goal that Save inserts; any other value is the database id that
     * Save updates.
     */
    int m_goalId = 0;

    DBGoalManager objDBGoal = new DBGoalManager();
    /**
     * Detail is stored as text + SplitItem + value + SpliteObject for each item, and onCreate
     * splits it back on these same two separators.
     */
    String SplitItem = "Y!E#SItem";
    String SpliteObject = "Y!E#SObject";

    /**
     * Toggled by EditModel_Click. When true, SearchData attaches the delete, move and rename
     * callbacks to the rows.
     */
    private boolean isEditModel = false;

    /**
     * Set by each row Handler before it acts. The delete handler reads it again later from its
     * confirm dialog.
     */
    keyValue currentItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_goal);
        initActivity("清单");

        try {
            txtName = findViewById(R.id.txtName);
            txtItem = findViewById(R.id.txtItem);
            chkProtect = findViewById(R.id.chkProtect);

            lineDelete = findViewById(R.id.lineDelete);
            listView = findViewById(R.id.list);
            btnEditModel = findViewById(R.id.btnEditModel);
            btnReset = findViewById(R.id.btnReset);

            listView.setOnItemClickListener(listOnClickCallBack);

            txtItem.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // Only the key-down of Enter adds an item. Returning true consumes it so the
                    // key is not handled further; all other keys fall through.
                    if (i == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        AddItem();
                        return true;
                    }
                    return false;
                }
            });

            // The delete row and reset button apply only to a stored goal, so they stay hidden for
            // a new one. INVISIBLE still keeps the button's space in the layout.
            lineDelete.setVisibility(View.GONE);
            btnReset.setVisibility(View.INVISIBLE);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Bundle.getInt returns 0 when the key is absent.
                m_goalId = extras.getInt("id");
                Goal obj = objDBGoal.GetGoal(m_goalId);
                txtName.setText(obj.Name);
                chkProtect.setChecked(obj.IsPrivate);
                lineDelete.setVisibility(View.VISIBLE);
                btnReset.setVisibility(View.VISIBLE);

                //重置
                Boolean isReset = false;
                // Only ResetType 0 is checked here. The stored and current dates are compared as
                // short date strings, so any change of calendar day, not 24 hours, triggers the
                // reset. Save writes ResetType 3, so a goal last saved on this screen skips this
                // branch.
                if (obj.ResetType == 0) { //每天
                    String last = typeConvert.getDateFormat_short(obj.LastResetTime);
                    String now = typeConvert.getDateFormat_short(typeConvert.GetDate(0));
                    if (!last.equals(now)) {
                        isReset = true;
                    }
                }

                //解析组装
                String[] arr = obj.Detail.split(SpliteObject);
                if (arr.length > 0) {
                    for (String entry : arr) {
                        if (entry.length() > 0) {
                            String[] subArr = entry.split(SplitItem);
                            if (subArr.length == 2) {
                                // On a due reset the text is kept and the check is dropped.
                                // LastResetTime is only moved forward by Save.
                                if(isReset){
                                    m_lstItem.add(new keyValue(subArr[0], 0));
                                }else {
                                    m_lstItem.add(new keyValue(subArr[0], typeConvert.ToInt(subArr[1])));
                                }
                            }
                        }
                    }
                    SearchData();
                }
            } else {
                m_goalId = 0;
                // With no extras the goal is new, and the keyboard is opened 100 ms after onCreate
                // instead of at once.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        commonFun.showSoftInput(frmGoal.this);
                    }

                }, 100L);
            }
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }

    }

    /**
     * Asks first, then deletes the row and uploads if auto sync is on. It finishes directly
     * instead of through CloseActivity, so the deleted goal is not saved again.
     */
    public void Delete_Click(View view) {
        answerDialog("确认删除?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    objDBGoal.Del(m_goalId);
                    toastMsg("删除成功");

                    if (loginInfo.AutoSync) {
                        Cloud obj = new Cloud(frmGoal.this);
                        obj.IsRunAtBackground = true;
                        obj.Upload(7, true);
                    }

                    appManager.getInstance().finishActivity(frmGoal.this);
                } catch (Exception ex) {
                    alertMsg(ex.getMessage());
                }
            }
        });
    }

    public void AddItem_Click(View view) {
        AddItem();
    }

    public void Save_Click(View view) {
        // Save does not read txtItem, so text still typed there would be lost. The user is asked
        // to confirm only in that case.
        if (txtItem.getText().toString().isEmpty()) {
            CloseActivity();
        } else {
            answerDialog("确认返回?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CloseActivity();
                }
            });
        }
    }

    /**
     * Clears every check after a confirmation. The change lives only in m_lstItem until Save runs
     * on exit.
     */
    public void Reset_Click(View view) {
        answerDialog("确认重置所有勾选项?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    for (keyValue obj : m_lstItem) {
                        obj.setValue(0);
                    }
                    SearchData();
                } catch (Exception ex) {
                    alertMsg(ex.getMessage());
                }
            }
        });
    }

    /**
     * Flips the mode and refreshes so rows gain or lose their edit buttons.
     */
    public void EditModel_Click(View view) {
        try {
            isEditModel = !isEditModel;
            btnEditModel.setText(isEditModel ? "取消编辑" : "编辑列表");
            SearchData();
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    //点击了返回按钮
    @Override
    public void Return_Click(View view) {

        CloseActivity();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press is handled, and it saves before finishing. Returning true
        // stops the default back handling. Repeats and other keys go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            CloseActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * The single exit path that saves. Save runs before finish, and the keyboard is hidden through
     * txtName after it takes focus.
     */
    private void CloseActivity() {
        Save();
        txtName.requestFocus();
        commonFun.hideSoftInput(this, txtName);
        appManager.getInstance().finishActivity(frmGoal.this);
    }

    /**
     * Adds the trimmed text of txtItem as an unchecked item. Empty input only refocuses the field
     * and shows the keyboard.
     */
    private void AddItem() {
        try {
            if (txtItem.getText().toString().trim().length() == 0) {
                txtItem.requestFocus();
                commonFun.showSoftInput(this);
            } else {
                String content = txtItem.getText().toString().trim();
                // Trimmed text over 15 characters is rejected with a toast.
                if (content.length() > 15) {
                    toastMsg("不能大于15个字符,太长看不见");
                    return;
                }

                // The duplicate check ignores case and surrounding spaces, so "milk" is refused
                // when "Milk " exists. Unique text matters because the handlers find items by
                // text.
                for (keyValue obj : m_lstItem) {
                    if (content.toLowerCase().equals(obj.getText().trim().toLowerCase())) {
                        toastMsg("已经存在,不能重复添加");
                        return;
                    }
                }

                // New items are appended with value 0, so they show at the end of the unchecked
                // group.
                m_lstItem.add(new keyValue(content, 0));
                txtItem.setText("");
                txtItem.requestFocus();
                commonFun.hideSoftInput(this, txtItem);

                SearchData();
            }
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }
    }

    /**
     * Builds a Goal from the screen and m_lstItem, then inserts or updates it. Errors are shown,
     * not thrown.
     */
    private void Save() {
        try {
            Goal obj = new Goal();

            // A new goal gets its creation date, reset time and owner here. An existing one is
            // reloaded so its other stored fields are kept.
            if (m_goalId == 0) {
                obj.CreateDate = obj.LastResetTime = typeConvert.GetDate(0);
                obj.CreateUser = loginInfo.UserID;
            } else {
                obj = objDBGoal.GetGoal(m_goalId);
            }

            obj.Name = txtName.getText().toString().trim();
            // An unnamed goal with no items is not saved at all. One with items is saved under a
            // default name.
            if (obj.Name.isEmpty()) {
                if (m_lstItem.size() == 0) {
                    return;
                }
                obj.Name = "未命名";
            }

            obj.Detail = "";
            // Detail is rebuilt in m_lstItem order. For items Milk (1) and Eggs (0) it is Milk +
            // SplitItem + 1 + SpliteObject + Eggs + SplitItem + 0 + SpliteObject.
            for (keyValue item : m_lstItem) {
                obj.Detail += item.getText() + SplitItem + item.getValue() + SpliteObject;
            }
            obj.IsPrivate = chkProtect.isChecked();
            obj.ResetType = 3;
            obj.LastResetTime = typeConvert.GetDate(0);

            // Only inserts get a new random Guid. Updates keep the Guid of the loaded row.
            if (m_goalId == 0) {
                obj.Guid = UUID.randomUUID().toString();
                objDBGoal.Add(obj);
            } else {
                objDBGoal.Update(obj);
            }

            // The upload runs only when the user's auto sync setting is on, and is flagged to run
            // in the background.
            if (loginInfo.AutoSync) {
                Cloud objCloudSync = new Cloud(this);
                objCloudSync.IsRunAtBackground = true;
                objCloudSync.Upload(7, true);
            }
        } catch (Exception ex) {
            alertMsg(ex.getMessage());
        }


    }

    /**
     * Rebuilds the whole list from m_lstItem. Unchecked items come first in stored order, then
     * checked items sorted by text. Each row is a map of keys read by goalListAdapter, and errors
     * are shown as a toast.
     */
    private void SearchData() {
        try {

            //加载数据
            List<Map<String, Object>> objData = new ArrayList<Map<String, Object>>();
            List<keyValue> uncheckedItems = new ArrayList<keyValue>();
            List<keyValue> checkedItems = new ArrayList<keyValue>();
            for (keyValue item : m_lstItem) {
                if (typeConvert.ToInt(item.getValue()) == 0) {
                    uncheckedItems.add(item);
                } else {
                    checkedItems.add(item);
                }
            }
            // Only the checked group is sorted. The unchecked group keeps the order set by the
            // move handlers.
            listSort(checkedItems);


            for (keyValue item : uncheckedItems) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("image", R.drawable.plan);
                map.put("mainContent", item.getText());
                map.put("isCheck", typeConvert.IntToBoolen(typeConvert.ToInt(item.getValue())));
                // In edit mode, unchecked rows get delete, move up, move down and rename
                // callbacks; checked rows get delete only. Every row gets the check callback.
                if (isEditModel) {
                    map.put("imageBtn", listCallBack);

                    map.put("btn", listBtnCallBack);
                    map.put("btn2", listBtn2CallBack);
                    map.put("btnEdit", listBtnEditCallBack);
                }
                map.put("chk", listCheckCallBack);

                map.put("selectObject", item);
                objData.add(map);
            }

            for (keyValue item : checkedItems) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("image", R.drawable.plan);
                map.put("mainContent", item.getText());
                // Any non-null value marks the row for the strike-through style, as the original
                // comment says.
                map.put("isContentDeleteLine", "有值就行");
                map.put("isCheck", typeConvert.IntToBoolen(typeConvert.ToInt(item.getValue())));
                if (isEditModel) {
                    map.put("imageBtn", listCallBack);
                }
                map.put("chk", listCheckCallBack);

                map.put("selectObject", item);
                objData.add(map);
            }

            // A new adapter is built on every refresh, and the list height is then adjusted by
            // fixListViewHeight.
            goalListAdapter myAdapter = new goalListAdapter(this, objData);
            listView.setAdapter(myAdapter);

            commonFun.fixListViewHeight(listView);

        } catch (Exception ex) {
            toastMsg(ex.getMessage());
        }
    }

    // 升序
    public void listSort(List<keyValue> arrInfo) throws Exception {
        // Sorts in place by String.compareTo, which compares UTF-16 code units, so "Zoo" sorts
        // before "apple".
        Collections.sort(arrInfo, new Comparator<keyValue>() {
            @Override
            public int compare(keyValue o1, keyValue o2) {
                int a = o1.getText().compareTo(o2.getText());
                if (a >= 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    // 上移
    private Handler listBtnCallBack = new Handler() {
        // Moves the row's item one place earlier in m_lstItem. The item is re-added with value 0,
        // which matches how this button is only offered on unchecked rows.
        public void handleMessage(Message msg) {
            try {
                currentItem = (keyValue) commonFun.getServiceReturn(msg);

                // index ends at the position of the first item with matching text. That item is
                // removed and the scan stops.
                int index = -1;
                for (keyValue item : m_lstItem) {
                    index++;
                    if (currentItem.getText().equals(item.getText())) {
                        m_lstItem.remove(item);
                        break;
                    }
                }

                // Example: in [A, B, C], moving C finds index 2, leaves [A, B], and inserts at 1
                // to give [A, C, B]. An item already first goes back in at 0. Positions count
                // checked items too, so passing one changes no visible order.
                index = index > 0 ? index - 1 : index;
                m_lstItem.add(index, new keyValue(currentItem.getText(), 0));

                SearchData();
            } catch (Exception e) {
                alertMsg(e.getMessage());
            }

            super.handleMessage(msg);
        }
    };

    // 下移
    private Handler listBtn2CallBack = new Handler() {
        // Moves the row's item one place later in m_lstItem and re-adds it unchecked, like the
        // move-up handler.
        public void handleMessage(Message msg) {
            try {
                currentItem = (keyValue) commonFun.getServiceReturn(msg);

                int index = -1;
                for (keyValue item : m_lstItem) {
                    index++;
                    if (currentItem.getText().equals(item.getText())) {
                        m_lstItem.remove(item);
                        break;
                    }
                }

                // After removal, index equals size only when the item was last, so it is appended
                // back. Example: [A, B, C] moving A inserts at 1 to give [B, A, C], while moving C
                // leaves [A, B, C].
                if (index == m_lstItem.size()) {
                    m_lstItem.add(new keyValue(currentItem.getText(), 0));
                } else {
                    m_lstItem.add(index + 1, new keyValue(currentItem.getText(), 0));
                }
                SearchData();
            } catch (Exception e) {
                alertMsg(e.getMessage());
            }

            super.handleMessage(msg);
        }
    };

    // 修改标题
    private Handler listBtnEditCallBack = new Handler() {
        // Opens a one-field dialog with the item's text and writes the result back into the
        // matching item in m_lstItem, then refreshes.
        public void handleMessage(Message msg) {
            try {
                currentItem = (keyValue) commonFun.getServiceReturn(msg);

                keyValue objCurrentItem = null;
                for (keyValue item : m_lstItem) {
                    if (currentItem.getText().equals(item.getText())) {
                        objCurrentItem = item;
                        break;
                    }
                }

                // Nothing happens if no item has that text.
                if (objCurrentItem == null) return;

                final keyValue finalObjCurrentItem = objCurrentItem;
                // The dialog callback runs later, so it captures the found item in a final local
                // instead of reading currentItem.
                frmSingleTxtUpdate obj = new frmSingleTxtUpdate(frmGoal.this, currentItem.getText(), "名称:", new frmSingleTxtUpdate.OnEditInputFinishedListener() {
                    @Override
                    public void editInputFinished(String result) {
                        finalObjCurrentItem.setText(result);
                        SearchData();
                    }
                });
                obj.setView(new EditText(frmGoal.this));
                obj.show();
            } catch (Exception e) {
                alertMsg(e.getMessage());
            }

            super.handleMessage(msg);
        }
    };

    //编辑列表:勾选
    private Handler listCheckCallBack = new Handler() {
        // Sets the matching item's value to msg.arg2, which the adapter sends as the new check
        // state. The refresh then moves the row between the unchecked and checked groups.
        public void handleMessage(Message msg) {
            try {
                keyValue item = (keyValue) commonFun.getServiceReturn(msg);
                for (keyValue obj : m_lstItem) {
                    if (item.getText().equals(obj.getText())) {
                        obj.setValue(msg.arg2);
                        break;
                    }
                }
                SearchData();
            } catch (Exception e) {
                alertMsg(e.getMessage());
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handler:编辑列表:删除
     */
    private Handler listCallBack = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // currentItem is a field because the confirm callback runs later and reads it then. Other
                // handlers also overwrite it.
                currentItem = (keyValue) commonFun.getServiceReturn(msg);
                String content = "确认删除[ " + currentItem.getText() + " ]?";

                answerDialog(content, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Removes only the first item whose text matches, then stops, which
                            // avoids iterating on after the list changed.
                            for (keyValue obj : m_lstItem) {
                                if (currentItem.getText().equals(obj.getText())) {
                                    m_lstItem.remove(obj);
                                    break;
                                }
                            }
                            SearchData();
                        } catch (Exception ex) {
                            alertMsg(ex.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                alertMsg(e.getMessage());
            }
            super.handleMessage(msg);
        }
    };

    /**
     * listview item clicked
     */
    private AdapterView.OnItemClickListener listOnClickCallBack = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                //对应选中行的对象
                HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
                keyValue obj = (keyValue) map.get("selectObject");

                toastMsg(obj.getText());
            } catch (Exception e) {
                alertMsg(e.getMessage());
            }
        }
    };

}
