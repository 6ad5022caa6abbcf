/*
 * Reads and writes string and boolean settings in the private "config" SharedPreferences file,
 * with a static in-memory map in front of it. Each put updates the map first and then commits to
 * the file. Each get answers from the map when the key is there; otherwise it reads the file and
 * caches what it got. The map is shared by every caller, whatever Context they pass.
 */
package yesss.affair.Common.Function;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import yesss.affair.Service.Common.typeConvert;

public class SPUtil {

    private final static String SP_NAME = "config";
    /**
     * Holds one String or Boolean per key for the life of the process and is filled only by this
     * class.
     */
    private static Map<String, Object> mCache = new HashMap<String, Object>();

    public static final String THEME="THEME";
    public static final String SHOW_WELCOME="SHOW_WELCOME";
    public static final String LAST_CHECK_RING="LAST_CHECK_RING";
    public static final String TODAY_View="TODAY_View";

    public static void putString(Context context, String key, String val) {
        if(mCache.containsKey(key)) mCache.remove(key) ;
        mCache.put(key,val);
        SharedPreferences settings = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val);
        // commit writes synchronously before returning; its success flag is ignored.
        editor.commit();
    }

    public static String getString(Context context, String key, String defVal) {
        try {
            // A cache hit goes through typeConvert.ToString instead of a cast; if that throws, the
            // trace is printed and the file is read instead.
            if(mCache.containsKey(key)) return typeConvert.ToString(mCache.get(key));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SharedPreferences settings = context.getSharedPreferences(SP_NAME,
                    Context.MODE_PRIVATE);
            String ret= settings.getString(key, defVal);
            // The returned value is cached even when it is defVal for a missing key, so a later
            // call with a different default gets this one back.
            try{ mCache.put(key,ret) ;} catch (Exception e){ e.printStackTrace(); }
            return ret;
        } catch (Exception e) {
            return defVal;
        }
    }

    public static void putBoolean(Context context, String key, boolean val) {
        if(mCache.containsKey(key)) mCache.remove(key) ;
        mCache.put(key,val);

        SharedPreferences settings = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defVal) {
        try {
            if(mCache.containsKey(key)) return typeConvert.ToBoolean(mCache.get(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            SharedPreferences settings = context.getSharedPreferences(SP_NAME,
                    Context.MODE_PRIVATE);
            boolean ret= settings.getBoolean(key, defVal);
            try{ mCache.put(key,ret) ;} catch (Exception e){ e.printStackTrace(); }
            return ret;
        } catch (Exception e) {
            return defVal;
        }
    }


}
