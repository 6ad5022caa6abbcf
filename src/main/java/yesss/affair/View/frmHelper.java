/*
 * Shows the help screen as a TabHost with two tabs, a basics tutorial and a sync Q&A, each shown
 * from a view in the layout.
 */
package yesss.affair.View;

import android.os.Bundle;
import android.widget.TabHost;

import yesss.affair.R;
import yesss.affair.View.Public.basicActivity;

public class frmHelper extends basicActivity {

    TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frm_helper);
        initActivity("帮助");

        tabHost = findViewById(android.R.id.tabhost);
        // setup() must run before addTab because the TabHost was found by id rather than supplied
        // by a TabActivity.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator("基础教程")
                .setContent(R.id.tab1));
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator("同步问答")
                .setContent(R.id.tab2));
    }
}
