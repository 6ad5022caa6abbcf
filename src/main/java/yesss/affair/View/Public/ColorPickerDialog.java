/*
 * Lays out a fixed palette of twelve colour swatches in a four-column grid inside a Dialog. Each
 * swatch reports its own colour to the listener and then dismisses the dialog. If a swatch matches
 * the colour passed in, it gets a dark border.
 */
package yesss.affair.View.Public;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

/**
 * 颜色选择：一组色块，点一个即回调 colorChanged 并关闭；当前颜色的色块带边框。
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private static final int[] COLORS = {
            Color.BLACK, 0xFFFF0000, 0xFFFF8040, 0xFFFFC000,
            0xFF008000, 0xFF00A0A0, 0xFF0000FF, 0xFF8000FF,
            0xFFFF00FF, 0xFF804000, 0xFF808080, 0xFF4080FF};

    public ColorPickerDialog(Context context, int color, String title, final OnColorChangedListener listener) {
        super(context);
        setTitle(title);
        // 48dp converted to pixels: at density 2.0, size is 96 px, which gives an 8 px border and
        // 16 px margins.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        for (final int c : COLORS) {
            View swatch = new View(context);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(c);
            // An exact int match, so a colour with a different alpha, or one not in the palette,
            // marks no swatch.
            if (c == color) bg.setStroke(size / 12, Color.DKGRAY);
            swatch.setBackground(bg);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // c is a new final variable on each loop pass, so each listener captures its
                    // own swatch's colour.
                    listener.colorChanged(c);
                    dismiss();
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(size / 6, size / 6, size / 6, size / 6);
            grid.addView(swatch, lp);
        }
        setContentView(grid);
    }
}
