/*
 * Dialog that edits one AffairType's name, order and colour in place, then hands that same object
 * to an OnEditInputFinishedListener on confirm; storing it is left to the listener. onCreate loads
 * the current values into the name field, the three radio buttons and the colour button. GetOrder
 * maps the radio choice back to TypeOrder 0, 1 or 2. Confirm and the Enter key take the same path:
 * an empty name is ignored, otherwise name and order are copied into the object before the
 * listener is called and the dialog closes.
 */
package yesss.affair.View.Setting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import yesss.affair.Common.Entity.AffairType;
import yesss.affair.R;
import yesss.affair.View.Public.ColorPickerDialog;

public class frmAffairTypeUpdate extends AlertDialog implements View.OnClickListener {

    private EditText etAffairTypeName;
    private Button btnConfrim;
    private Button btnCancel;
    private Button btnTxtColor;
    /**
     * The caller's object; edits are written into it rather than into a copy.
     */
    AffairType mAffairType;
    RadioButton mRdo1;
    RadioButton mRdo2;
    RadioButton mRdo3;

    private ColorPickerDialog dialog;
    Context mContext;

    public frmAffairTypeUpdate(Context context, AffairType affairType, OnEditInputFinishedListener listener) {
        super(context);
        this.mAffairType = affairType;
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_affair_type_update);
        etAffairTypeName = (EditText) findViewById(R.id.et_affairTypeName);
        btnConfrim = (Button) findViewById(R.id.btn_confirm);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnTxtColor = (Button) findViewById(R.id.btn_txtColor);
        mRdo1 = (RadioButton) findViewById(R.id.rdoOrder1);
        mRdo2 = (RadioButton) findViewById(R.id.rdoOrder2);
        mRdo3 = (RadioButton) findViewById(R.id.rdoOrder3);
        etAffairTypeName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down mirrors the confirm button. It is consumed even when the name
                // is empty, which just keeps the dialog open.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {

                    //当前输入不为空
                    if (!etAffairTypeName.getText().toString().equals("")) {
                        //传值的方案
                        mAffairType.TypeName = etAffairTypeName.getText().toString();
                        mAffairType.TypeOrder = GetOrder();
                        mListener.editInputFinished(mAffairType);
                        dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        etAffairTypeName.setText(mAffairType.TypeName);
        // Order 0 checks the first button and 1 the second. Any other value, such as 5, checks the
        // third and is saved back as 2 by GetOrder.
        if (mAffairType.TypeOrder == 0) {
            mRdo1.setChecked(true);
        } else if (mAffairType.TypeOrder == 1) {
            mRdo2.setChecked(true);
        } else {
            mRdo3.setChecked(true);
        }

        // A colour of 0 leaves the button's default text colour.
        if (mAffairType.Color != 0) {
            btnTxtColor.setTextColor(mAffairType.Color);
        }

        //设置按钮
        btnConfrim.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnTxtColor.setOnClickListener(this);
    }

    private int GetOrder() {
        if (mRdo1.isChecked()) {
            return 0;
        } else if (mRdo2.isChecked()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            // With no listener, confirm closes the dialog without writing the name or order into
            // the object.
            if (mListener != null) {
                // Only an exactly empty name is rejected, and the dialog then stays open.
                if (etAffairTypeName.getText().toString().equals("")) {
                    return;
                }
                //传值的方案
                mAffairType.TypeName = etAffairTypeName.getText().toString();
                mAffairType.TypeOrder = GetOrder();
                mListener.editInputFinished(mAffairType);
            }
            dismiss();
        } else if (v.getId() == R.id.btn_cancel) {
            dismiss();
        } else {
            // Apart from confirm and cancel, the only view registered here is the colour button,
            // so it opens the picker. The chosen colour is written into mAffairType at once and
            // stays on the object even if the dialog is then cancelled.
            dialog = new ColorPickerDialog(mContext, mAffairType.Color, "请选择颜色",
                    new ColorPickerDialog.OnColorChangedListener() {
                        @Override
                        public void colorChanged(int color) {
                            mAffairType.Color = color;
                            btnTxtColor.setTextColor(mAffairType.Color);
                        }
                    });
            dialog.show();
        }
    }


    /**
     * 接口监听
     */
    private OnEditInputFinishedListener mListener;

    /**
     * Implemented by the caller, which receives the edited object and is responsible for saving
     * it.
     */
    public interface OnEditInputFinishedListener {
        void editInputFinished(AffairType affairType);
    }
}
