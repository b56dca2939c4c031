/*
 * Drawing and touch handling share one geometry. left(), right() and barY() place the bar inset by
 * the thumb radius, and the same span is cut into equal cells for the presets, so a touch maps
 * back onto what was drawn. A drag turns x into mHue and builds a full-saturation colour from it.
 * A preset tap or setColorByhtmlRGB works the other way, taking mHue from the given colour. Each
 * change ends in invalidate(), so onDraw repaints the thumb from mHue and fills it with mColor.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a hue bar (touching or dragging it picks the colour under the finger) above a row
 * of small preset circles. Colours are reported as six hex digits without '#'.
 */
public class SeekBarColorPicker extends View {
    /**
     * Red stands at both ends so hue 0 and 360 look alike; with null positions LinearGradient
     * spaces the seven stops evenly.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private static final int[] PRESETS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDp;
    private float mHue = 120f; // thumb position, 0..360
    /**
     * Kept apart from mHue because a preset such as white has hue 0 but is not the red drawn at
     * that spot on the bar.
     */
    private int mColor = Color.GREEN;
    private boolean mDragging;
    private SeekBarColorPickerChangeListener mListener;

    public SeekBarColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDp = getResources().getDisplayMetrics().density;
    }

    public interface SeekBarColorPickerChangeListener {
        void onProgressChange(SeekBarColorPicker view, int progress, String color);

        void onSmallCircleClick(String color);
    }

    public void setSeekBarColorPickerChangeListener(SeekBarColorPickerChangeListener listener) {
        mListener = listener;
    }

    /**
     * Shows the colour "#rrggbb" and reports it, without the '#', as a bar change.
     */
    public void setColorByhtmlRGB(String htmlRGB) {
        // Color.parseColor throws on a malformed string before the listener is told, and
        // substring(1) expects a leading '#'.
        setColor(Color.parseColor(htmlRGB));
        if (mListener != null) {
            mListener.onProgressChange(this, progress(), htmlRGB.substring(1));
        }
    }

    private void setColor(int color) {
        float[] hsv = new float[3];
        // Only the hue reaches the thumb; saturation and value are dropped, so white or grey puts
        // the thumb at hue 0 while mColor keeps the exact colour.
        Color.colorToHSV(color, hsv);
        mColor = color;
        mHue = hsv[0];
        invalidate();
    }

    /** Thumb position in percent of the bar. */
    private int progress() {
        // For example, hue 120 gives 33.3, which rounds to 33, and hue 360 gives 100.
        return Math.round(mHue / 360f * 100);
    }

    private static String hex(int color) {
        // The mask drops alpha and %06x pads with zeros, so pure blue 0xFF0000FF prints as 0000ff.
        return String.format("%06x", color & 0xFFFFFF);
    }

    private float radius() {
        return 12 * mDp;
    }

    private float left() {
        // Both ends are inset by the thumb radius, so a thumb at hue 0 or 360 stays inside the
        // padding.
        return getPaddingLeft() + radius();
    }

    private float right() {
        return getWidth() - getPaddingRight() - radius();
    }

    private float barY() {
        return getPaddingTop() + radius();
    }

    private float circlesY() {
        // A circle's top is at barY()+2r+8dp, just under the band that onTouchEvent treats as the
        // bar (y below barY()+2r).
        return barY() + radius() * 3 + 8 * mDp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (getPaddingTop() + getPaddingBottom() + radius() * 4 + 8 * mDp);
        // resolveSize keeps the wished 240dp width unless the parent's spec is exact or caps it
        // lower.
        setMeasuredDimension(resolveSize((int) (240 * mDp), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = barY();
        mPaint.setStyle(Paint.Style.FILL);
        // Built on each draw, since left() and right() follow the current width.
        mPaint.setShader(new LinearGradient(left(), 0, right(), 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(left(), y - 4 * mDp, right(), y + 4 * mDp, mPaint);
        mPaint.setShader(null);
        mPaint.setColor(mColor);
        // The thumb's x is linear in mHue; on a 300 px bar, hue 120 lands 100 px right of left().
        canvas.drawCircle(left() + mHue / 360f * (right() - left()), y, radius(), mPaint);
        // Each preset is centred in its cell, the same division onTouchEvent uses to find which
        // circle was tapped.
        float cell = (right() - left()) / PRESETS.length;
        for (int i = 0; i < PRESETS.length; i++) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(PRESETS[i]);
            canvas.drawCircle(left() + cell * (i + 0.5f), circlesY(), radius(), mPaint);
            // A grey ring over each fill, which keeps the white preset's edge visible.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.GRAY);
            canvas.drawCircle(left() + cell * (i + 0.5f), circlesY(), radius(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch below the bar's band is a tap on the preset circles.
                mDragging = event.getY() < barY() + radius() * 2;
                if (!mDragging) {
                    // The cast truncates toward zero, so a touch up to one cell left of left()
                    // still counts as cell 0; farther out, or past right(), the index is out of
                    // range and the tap is ignored.
                    int i = (int) ((event.getX() - left()) / ((right() - left()) / PRESETS.length));
                    if (i >= 0 && i < PRESETS.length) {
                        setColor(PRESETS[i]);
                        if (mListener != null) {
                            mListener.onSmallCircleClick(hex(PRESETS[i]));
                        }
                    }
                    break;
                }
                // Keeps a scrolling parent from taking over the drag once the finger moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the touch-down point on the bar already picks a colour
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    // Clamped so a drag past either end pins the thumb; a touch midway gives hue
                    // 180, cyan.
                    mHue = Math.max(0f, Math.min(360f, (event.getX() - left()) / (right() - left()) * 360f));
                    // Hue 360 wraps to 0, giving red again, which matches the gradient's last
                    // stop.
                    mColor = Color.HSVToColor(new float[]{mHue % 360f, 1f, 1f});
                    invalidate();
                    if (mListener != null) {
                        mListener.onProgressChange(this, progress(), hex(mColor));
                    }
                }
                break;
        }
        // Returning true for every action keeps later move events coming here; after a preset tap
        // mDragging is false, so those moves change nothing.
        return true;
    }
}
