/*
 * Shows one shared loading dialog with a call count. show opens the dialog only on the first
 * outstanding call, and hide dismisses it when the count falls back to zero, so show, show, hide
 * leaves it open. Calls must be paired.
 */
package yesss.affair.Common.Function;

import android.app.Activity;
import android.app.ProgressDialog;

import yesss.affair.R;

public class progressBar {

  static    int invokeCount=0;
  static ProgressDialog myDialog;

    public static void show(Activity activity) {
        try
        {
            invokeCount++;
            if(invokeCount<=1){
                invokeCount=1;
                myDialog = ProgressDialog.show(activity, activity.getString(R.string.msg_loading_title), activity.getString(R.string.msg_loading_msg), true);
            }
        }
        catch(Exception e){
            if(myDialog!=null)
            myDialog.dismiss();
        }
    }

    public static void hide()
    {
        invokeCount--;
        if( invokeCount<=0) {
            invokeCount=0;
            if(myDialog!=null)
            myDialog.dismiss();
        }
    }
}
