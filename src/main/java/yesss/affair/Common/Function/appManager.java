/*
 * Keeps the open activities in a list, oldest first, and closes them as a stack: one at a time,
 * back down to a given class, or all at once before ending the process. Activities join the list
 * only through addActivity.
 */
package yesss.affair.Common.Function;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class appManager extends Application {
    private List<Activity> activities=new ArrayList<Activity>();
    private static appManager instance = new appManager();

    public static appManager getInstance(){
        return instance;
    }

    public void addActivity(Activity activity){
        activities.add(activity);
    }

    public int getCount(){
       return activities.size();
   }

    public void finishActivity(Activity activity){
        if(activity!=null){
            activities.remove(activity);
            activity.finish();
        }
    }

    public void backToActivity(Class backToActivity){
        if(backToActivity!=null) {
            // A first pass confirms the target class is present, so nothing is finished when it is
            // absent.
            boolean found = false;
            for (Activity a : activities) {
                if (a.getClass().equals(backToActivity)) {
                    found = true;
                    break;
                }
            }

            if(found) {
                // From the newest entry down, every activity above the first match is finished and
                // dropped; for A, B, C with target A, C closes and then B.
                for (int i = activities.size() - 1; i >= 0; i--) {
                    if (activities.get(i) != null) {
                        if (activities.get(i).getClass().equals(backToActivity))
                            return;
                        else {
                            activities.get(i).finish();
                            activities.remove(activities.get(i));
                        }
                    }
                }
            }
        }
    }

    public void exit(){
       for(int i=activities.size()-1;i>=0;i--){
           if(activities.get(i)!=null){
               activities.get(i).finish();
           }
       }
       System.exit(0);
    }

}
