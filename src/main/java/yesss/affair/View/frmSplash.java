/*
 * Shows the splash layout and finishes itself after 2000 milliseconds.
 */
package yesss.affair.View;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import yesss.affair.R;

public class frmSplash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_splash);

        // The Handler is created on the UI thread in onCreate, so the delayed Runnable also runs
        // on that thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                frmSplash.this.finish();
            }
        }, 2000);
    }

}
