/*
 * Starts frmMain with no intent, as the launcher does. It prints the month, date and lunar date
 * labels, then each row of the today list and the to-do list. print reads each adapter item's
 * "mainContent" value, so both list adapters must be set when start returns.
 */
package yesss.affair;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import yesss.affair.View.frmMain;

/** The README's start command: launches frmMain as the launcher does and prints its main screen. */
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        frmMain main = start(frmMain.class, null);
        System.out.println("月份: " + text(main, R.id.txt_select_month));
        System.out.println("日期: " + text(main, R.id.txtCurrentData));
        System.out.println("农历: " + text(main, R.id.txtCurrentOldData));
        print(main, R.id.listAffair, "今天");
        print(main, R.id.listTodo, "待办");
    }

    static String text(frmMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void print(frmMain main, int id, String title) {
        ListView list = main.findViewById(id);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(title + ": " + ((Map<?, ?>) list.getAdapter().getItem(i)).get("mainContent"));
        }
    }
}
