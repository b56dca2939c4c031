/*
 * Maps progress between mMin and mMax linearly onto a track inset by edge() at both ends. xOf
 * turns a value into an x position for drawing, and valueAt inverts that for touches.
 * ConfigBuilder writes the fields directly, and build() clamps progress, then asks for layout and
 * a redraw. Drags report fromUser true on every value change and report the final value on up or
 * cancel. setProgress reports the same pair of calls with fromUser false.
 */
package com.lordetor.rmcontrol.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Seek bar with section marks labelled "value+unit" below the track and a round thumb. It is set up
 * in code through getConfigBuilder()...build(); touching or dragging moves the progress, snapped to
 * the nearest mark when autoAdjustSectionMark() was given.
 */
public class SignSeekBar extends View {
    /**
     * Colour of the unfilled track and of the marks that lie beyond the progress.
     */
    private static final int TRACK_COLOR = Color.LTGRAY;

    private float mMin = 0f;
    private float mMax = 100f;
    private float mProgress = 0f;
    private int mSectionCount = 10;
    private int mThumbColor = 0xFF3F51B5;
    private int mSectionTextColor = Color.DKGRAY;
    private int mSectionTextSize = 14; // sp
    /**
     * When true, valueAt rounds each touch value to the nearest of the mSectionCount equal steps.
     */
    private boolean isAutoAdjustSectionMark = false;
    private String mUnit = "";
    private OnProgressChangedListener mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, read once in the constructor. Every dp size below is multiplied by it.
     */
    private final float mDp;

    public SignSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDp = getResources().getDisplayMetrics().density;
    }

    public interface OnProgressChangedListener {
        /**
         * The int argument is always Math.round of the float. onProgressChanged fires on each drag
         * change and on setProgress. getProgressOnActionUp fires only on finger up or cancel.
         * getProgressOnFinally follows both.
         */
        void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /**
     * Each call writes straight into this bar; build() then redraws it.
     */
    public class ConfigBuilder {
        /**
         * Callers must keep max above min and sectionCount above zero, because mMax - mMin and
         * mSectionCount are divisors in xOf, valueAt and onDraw.
         */
        public ConfigBuilder min(float min) { mMin = min; return this; }

        public ConfigBuilder max(float max) { mMax = max; return this; }

        public ConfigBuilder progress(float progress) { mProgress = progress; return this; }

        public ConfigBuilder sectionCount(int count) { mSectionCount = count; return this; }

        public ConfigBuilder thumbColor(int color) { mThumbColor = color; return this; }

        public ConfigBuilder sectionTextColor(int color) { mSectionTextColor = color; return this; }

        public ConfigBuilder sectionTextSize(int sp) { mSectionTextSize = sp; return this; }

        /** Labels are always drawn below the marks, the position 2 every caller gives. */
        public ConfigBuilder sectionTextPosition(int position) { return this; }

        public ConfigBuilder autoAdjustSectionMark() { isAutoAdjustSectionMark = true; return this; }

        public ConfigBuilder setUnit(String unit) { mUnit = unit == null ? "" : unit; return this; }

        public void build() {
            // Clamping happens here rather than in progress(), so min, max and progress may be
            // given in any order before build().
            mProgress = clamp(mProgress);
            requestLayout();
            invalidate();
        }
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    /**
     * Moves the thumb from code and reports it as not from the user.
     */
    public void setProgress(float progress) {
        mProgress = clamp(progress);
        invalidate();
        if (mListener != null) {
            // Both calls fire even when the clamped value equals the old progress.
            mListener.onProgressChanged(this, Math.round(mProgress), mProgress, false);
            mListener.getProgressOnFinally(this, Math.round(mProgress), mProgress, false);
        }
    }

    private float clamp(float value) {
        // With min 0 and max 100, 130 becomes 100 and -5 becomes 0.
        return Math.max(mMin, Math.min(mMax, value));
    }

    private float textPx() {
        // Converts sp to px, so the user's font scale enlarges both the labels and the space
        // reserved for them.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mSectionTextSize, getResources().getDisplayMetrics());
    }

    private float thumbRadius() {
        return 10 * mDp;
    }

    /** Room at each end for the thumb and for half of an end label. */
    private float edge() {
        // At density 2 and font scale 1 with 14 sp text, the thumb radius is 20 px and the text is
        // 28 px, so edge = max(20, 42) = 42 px.
        return Math.max(thumbRadius(), textPx() * 1.5f);
    }

    private float xOf(float value) {
        float left = getPaddingLeft() + edge();
        float right = getWidth() - getPaddingRight() - edge();
        // With no padding, a width of 400 and an edge of 42, the track runs from 42 to 358. A
        // value of 25 on 0..100 then lands at 42 + 0.25 * 316 = 121.
        return left + (value - mMin) / (mMax - mMin) * (right - left);
    }

    private float valueAt(float x) {
        float left = getPaddingLeft() + edge();
        float right = getWidth() - getPaddingRight() - edge();
        // Clamped, so touches beyond either end of the track pin the value to mMin or mMax.
        float value = clamp(mMin + (x - left) / (right - left) * (mMax - mMin));
        if (isAutoAdjustSectionMark) {
            float step = (mMax - mMin) / mSectionCount;
            // On 0..100 with 10 sections the step is 10. A raw value of 34 rounds to 3 steps,
            // giving 30, while 35 rounds up to 4 steps, giving 40.
            value = mMin + Math.round((value - mMin) / step) * step;
        }
        return value;
    }

    private String label(float value) {
        // Whole values lose their decimals, so 30 gives "30" and 2.5 gives "2.5". Locale.US keeps
        // the dot as the separator whatever the device locale is.
        String number = value == (int) value ? String.valueOf((int) value) : String.format(Locale.US, "%.1f", value);
        return number + mUnit;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the thumb's diameter plus 1.6 text heights for the labels below, plus vertical
        // padding. Width asks for 240 dp unless the parent's spec decides it.
        int height = (int) (getPaddingTop() + getPaddingBottom() + thumbRadius() * 2 + textPx() * 1.6f);
        setMeasuredDimension(resolveSize((int) (240 * mDp), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track's centre line sits one thumb radius below the top padding, so the thumb is not
        // clipped.
        float y = getPaddingTop() + thumbRadius();
        float thumbX = xOf(mProgress);
        mPaint.setStrokeWidth(3 * mDp);
        mPaint.setColor(TRACK_COLOR);
        // The grey full track is drawn first, and the filled part from mMin to the thumb is then
        // drawn over it.
        canvas.drawLine(xOf(mMin), y, xOf(mMax), y, mPaint);
        mPaint.setColor(mThumbColor);
        canvas.drawLine(xOf(mMin), y, thumbX, y, mPaint);
        mPaint.setTextSize(textPx());
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i <= mSectionCount; i++) {
            // Value of mark i; on 0..100 with 10 sections, i = 3 gives 30.
            float value = mMin + i * (mMax - mMin) / mSectionCount;
            float x = xOf(value);
            // Marks at or below the progress take the thumb colour, so they read as part of the
            // filled track.
            mPaint.setColor(value <= mProgress ? mThumbColor : TRACK_COLOR);
            canvas.drawCircle(x, y, 4 * mDp, mPaint);
            mPaint.setColor(mSectionTextColor);
            // The label baseline sits one text height below the bottom of the thumb, inside the
            // height that onMeasure reserved.
            canvas.drawText(label(value), x, y + thumbRadius() + textPx(), mPaint);
        }
        mPaint.setColor(mThumbColor);
        // The thumb is drawn last so it covers the track and any mark under it.
        canvas.drawCircle(thumbX, y, thumbRadius(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture once it has started on
                // this bar.
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the touch-down point already moves the thumb
            case MotionEvent.ACTION_MOVE:
                float value = valueAt(event.getX());
                // The listener fires only when the value, after any snapping, changes. Moves
                // within one snap step are therefore silent.
                if (value != mProgress) {
                    mProgress = value;
                    invalidate();
                    if (mListener != null) {
                        mListener.onProgressChanged(this, Math.round(mProgress), mProgress, true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.getProgressOnActionUp(this, Math.round(mProgress), mProgress);
                    mListener.getProgressOnFinally(this, Math.round(mProgress), mProgress, true);
                }
                break;
        }
        // Every event is consumed, so this view keeps receiving the rest of the gesture.
        return true;
    }
}
