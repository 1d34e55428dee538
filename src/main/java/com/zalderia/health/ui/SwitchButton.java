/*
 * Draws a two-state toggle and flips it on taps. performClick inverts mSwitchOn, redraws and
 * reports the new state to the OnChangeListener, while setmSwitchOn changes the state without any
 * callback. onDraw reads mSwitchOn to pick the track colour and which end the knob sits at.
 */
package com.zalderia.health.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalderia.health.action.OnChangeListener;
import com.zalderia.health.tools.Tools;

/**
 * On/off toggle drawn as a rounded track with a white knob. A tap flips it and tells the
 * listener; setmSwitchOn only sets the state.
 */
public class SwitchButton extends View {

    private boolean mSwitchOn = false;
    private OnChangeListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Does not call the listener, so callers can show a stored state without triggering onChange.
     */
    public void setmSwitchOn(boolean on) {
        mSwitchOn = on;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // The state flips before the listener runs, so onChange receives the new value.
        mSwitchOn = !mSwitchOn;
        invalidate();
        if (listener != null) {
            listener.onChange(this, mSwitchOn);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the 50 by 30 default unless the parent's spec is exact or smaller.
        setMeasuredDimension(resolveSize(Tools.dip2px(getContext(), 50), widthMeasureSpec),
                resolveSize(Tools.dip2px(getContext(), 30), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float r = h / 2;
        paint.setColor(mSwitchOn ? 0xff5771ff : 0xffdddddd);
        canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
        paint.setColor(0xffffffff);
        // The knob centre sits r in from the right edge when on and r in from the left when off.
        canvas.drawCircle(mSwitchOn ? w - r : r, r, r - Tools.dip2px(getContext(), 2), paint);
    }
}
