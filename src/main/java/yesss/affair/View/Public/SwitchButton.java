/*
 * A custom View that draws a toggle switch: a rounded track whose colour depends on the checked
 * state, and a white knob at the left or right end. A click goes through performClick, which flips
 * the state with setChecked; setChecked then redraws and calls the listener.
 */
package yesss.affair.View.Public;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关：点一下切换；setChecked 只在状态改变时通知监听。
 */
public class SwitchButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    private boolean mChecked;
    private OnCheckedChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Made clickable so taps reach performClick.
        setClickable(true);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (mChecked == checked) return;
        mChecked = checked;
        invalidate();
        if (mListener != null) {
            mListener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        setChecked(!mChecked);
        // Calling super keeps any regular OnClickListener and accessibility click handling working
        // after the toggle.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Defaults to 50x30 dp; resolveSize shrinks or replaces that when the parent's measure
        // spec requires it.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The corner radius is half the height, so the track ends are semicircles; at 30 dp on a
        // density-2 screen, h is 60 px and r is 30.
        float r = h / 2;
        // 轨道
        mPaint.setColor(mChecked ? Color.rgb(0x4C, 0xD8, 0x64) : Color.rgb(0xD0, 0xD0, 0xD0));
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        // 滑块
        mPaint.setColor(Color.WHITE);
        // The knob centre sits one radius in from the active end, and the 2 px inset lets the
        // track show around it.
        canvas.drawCircle(mChecked ? w - r : r, r, r - 2, mPaint);
    }
}
