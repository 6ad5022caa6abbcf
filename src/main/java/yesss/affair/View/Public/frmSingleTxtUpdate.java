/*
 * Dialog that shows a title label and an input prefilled with the given text. On Confirm it passes
 * the edited text to OnEditInputFinishedListener; Cancel closes it without a callback.
 */
package yesss.affair.View.Public;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import yesss.affair.R;

public class frmSingleTxtUpdate extends AlertDialog implements View.OnClickListener {
    private OnEditInputFinishedListener mListener;
    String mTxt, mTitle;
    Context mContext;
    private EditText et_txt;
    TextView tv_txt;
    private Button btnConfrim, btnCancel;

    public frmSingleTxtUpdate(Context context, String txt, String title, OnEditInputFinishedListener listener) {
        super(context);
        mTxt = txt;
        mContext = context;
        mTitle = title;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frm_single_txt_update);
        et_txt = (EditText) findViewById(R.id.et_txt);
        tv_txt = (TextView) findViewById(R.id.tv_txt);
        btnConfrim = (Button) findViewById(R.id.btn_confirm);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        et_txt.setText(mTxt);
        tv_txt.setText(mTitle);
        btnConfrim.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            if (mListener != null) {
                // With a listener set, an empty entry keeps the dialog open and reports nothing;
                // without a listener, Confirm closes the dialog whatever the text.
                if (et_txt.getText().toString().equals(""))
                    return;
                // mTxt is overwritten here, so it holds the last confirmed value.
                mTxt = et_txt.getText().toString();
                mListener.editInputFinished(mTxt);
            }
            dismiss();
        } else if (view.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }

    public interface OnEditInputFinishedListener {
        void editInputFinished(String str);
    }
}
