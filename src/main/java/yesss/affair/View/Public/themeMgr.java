/*
 * Static holder for the app colour theme, one of four integer codes. The code is cached in current
 * and persisted as a string under "THEME" through SPUtil. setTheme loads the stored code on first
 * use and applies the matching style. getSelectDay and getMainColor pick a background image and
 * main colour for the same code, and any unknown code falls back to green.
 */
package yesss.affair.View.Public;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import yesss.affair.Common.Function.SPUtil;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;

/**
 * ======　テーママネージャ　=====
**/
public class themeMgr {

    public static final int GREEN = 111;
    public static final int GRAY = 222;
    public static final int BLUE = 333;
    public static final int Red = 444;

    /**
     * 0 means not yet loaded. getSelectDay and getMainColor read this field without loading it, so
     * before the first setTheme they return the green defaults.
     */
    private static int current = 0;

    // 設定テーマカラー
    public static void setTheme(Context c) {
        // Read from storage only once; later changes must go through setCurrentTheme, which also
        // updates this cache.
        if (current == 0)
            current = typeConvert.ToInt(SPUtil.getString(c,"THEME",typeConvert.ToString(GREEN)));

        switch (current){
            case GREEN:
                c.setTheme(R.style.theme_green);
                break;
            case GRAY:
                c.setTheme(R.style.theme_gray);
                break;
            case BLUE:
                c.setTheme(R.style.theme_blue);
                break;
            case Red:
                c.setTheme(R.style.theme_red);
                break;
            default:
                c.setTheme(R.style.theme_green);
                break;
        }
    }

    // 选中背景
    public static Bitmap getSelectDay(View v) {
        Bitmap bitmap = null;

        switch (current){
            case GREEN:
                bitmap = BitmapFactory.decodeResource(v.getResources(), R.mipmap.bg_affair);
                break;
            case GRAY:
                bitmap = BitmapFactory.decodeResource(v.getResources(), R.mipmap.bg_affair_gray);
                break;
            case BLUE:
                bitmap = BitmapFactory.decodeResource(v.getResources(), R.mipmap.bg_affair_blue);
                break;
            case Red:
                bitmap = BitmapFactory.decodeResource(v.getResources(), R.mipmap.bg_affair_red);
                break;
            default:
                bitmap = BitmapFactory.decodeResource(v.getResources(), R.mipmap.bg_affair);
                break;
        }

        return bitmap;
    }

    // 获取主色
    public static int getMainColor() {
        int color = 0;

        switch (current){
            case GREEN:
                color = Color.parseColor("#008000");
                break;
            case GRAY:
                // The leading cc is an alpha byte, so grey is partly transparent, unlike the other
                // three colours.
                color = Color.parseColor("#cc222222");
                break;
            case BLUE:
                color = Color.parseColor("#1B82D1");
                break;
            case Red:
                color = Color.parseColor("#DC143C");
                break;
            default:
                color = Color.parseColor("#008000");
                break;
        }

        return color;
    }

    // 获取当前主题
    public static int getCurrentTheme(){
        return current;
    }

    // 设置主题
    public static void setCurrentTheme(Context c,int theme){
        // Saved before the cache is updated. The new style takes effect only for screens whose
        // onCreate calls setTheme afterwards.
        SPUtil.putString(c,"THEME",typeConvert.ToString(theme));
        current = theme;
    }
}
