/*
 * Builds its screen in code: a text field above a confirm button. Pressing the button returns the
 * typed text as the activity result and closes the screen. Leaving with back instead keeps the
 * platform default result, RESULT_CANCELED with no data, so the caller gets no result extra.
 */
package yesss.affair.Common.ScanBarcode.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import yesss.affair.Common.Constant.messageType;

/**
 * 扫码画面的替身(stand-in)：相机扫码是设备功能，这里不重建。
 * 一个文本框和一个确定按钮，确定后以 messageType.ScanBarcode_Back(6203) 返回，文本放在 "result" 中。
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Declared final so the click listener can read it.
        final EditText txtResult = new EditText(this);
        txtResult.setHint("扫描结果");
        Button btnConfirm = new Button(this);
        btnConfirm.setText("确定");
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("result", txtResult.getText().toString());
                // The result code is the message constant itself rather than RESULT_OK, so callers
                // must compare against that constant.
                setResult(messageType.ScanBarcode_Back, data);
                finish();
            }
        });
        layout.addView(txtResult);
        layout.addView(btnConfirm);
        setContentView(layout);
    }
}
