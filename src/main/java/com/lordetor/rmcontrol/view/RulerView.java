/*
 * Draws a vertical ruler on a SurfaceView: integer scale values are stacked from the bottom
 * upward, one step per mUnitMM pixels, with a labelled long tick at every multiple of ten, and a
 * horizontal position line across the right side. Each successful draw rebuilds mScaleMap, which
 * maps every tenth of a value to its y coordinate; getCoordPx and getScreenPos read that map, so
 * they reflect only the latest draw. Touch drags move the line between the top and bottom ticks,
 * snap it to the nearest tenth on release, and report through OnScaleValueChangeListener. Range,
 * padding and line-position setters redraw at once, while colour setters wait for the next draw.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.NumUtils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class RulerView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "colin";

    private SurfaceHolder mSurfaceHolder;

    /**
     * One density-independent pixel in px; the base for stroke widths, the 10dip paddings and the
     * 50dip touch radius.
     */
    private float mDip1;

    /**
     * 半mm单位长度
     */
    private float mUnitMM;

    /**
     * 尺子起始、结束刻度mm值
     */
    private int mStartNum = -1;
    /**
     * -1 means unset: the first draw fills it from the view height, and it then stays fixed until
     * setNumRange.
     */
    private int mEndNum = -1;

    private int mBackgroundColor;

    /**
     * 尺子宽度
     */
    private float mRulerWidth;

    /**
     * 尺子字体大小
     */
    private float mFontSize;

    /**
     * 尺子长短线画笔
     */
    private Paint mScalePaint;
    private Paint mBackgroundPaint;
    private Paint mLinePaint;
    /**
     * 尺子数字画笔
     */
    private Paint mNumPaint;

    /**
     * 位置线y值
     */
    private float mLineY = 0f;

    /**
     * y of the topmost tick drawn; the upper bound when dragging the line, since screen y grows
     * downward.
     */
    private float mLastY;
    /**
     * Value of the topmost tick actually drawn, which is below mEndNum when the top padding cuts
     * the ruler off; getEndNum and getCoordPx use it.
     */
    private int mLastNum = -1;

    private float mBottomPadding;
    private float mTopPadding;

    /**
     * 控件宽度
     */
    private int mWidth;

    /**
     * 控件高度
     */
    private int mHeight;

    /**
     * 当前刻度线长度比例
     */
    private float mRulerScale;

    /**
     * 刻度值-控件坐标系
     */
    private Map<Float, Float> mScaleMap;

    /**
     * A snapped position: a scale value and its y coordinate.
     */
    class ScreenPos {
        public float num;
        public float coord;
    }

    /**
     * Single instance reused by getScreenPos, so each call overwrites the previous result.
     */
    private ScreenPos mScreenPos;

    /**
     * 当前屏幕宽
     */
    private int SCREEN_W;

    /**
     * 当前屏幕高
     */
    private int SCREEN_H;

    private Bitmap bitmap;

    /**
     * While false, each draw parks the line on the bottom tick; the first touch or setLinePosition
     * sets it, and later draws keep mLineY.
     */
    private boolean misDraw = false;

    /**
     * y of the last handled touch event during a drag; each move adds only the change since it.
     */
    private float mStartY;
    private float mTouchOffset;
    private float mLineOffset;
    /**
     * True only between a down event near the line and the following up or cancel.
     */
    private boolean mLineScrollable = false;
    private boolean mIsScrollable = true;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 绘制值线移动变化监听接口
     */
    public interface OnScaleValueChangeListener {
        /**
         * Receives the raw line y while dragging, and the snapped y on release or setLinePosition.
         */
        void onScaleValueChangePx(float coord);
        void onScaleValueChangeMm(float num);
        /**
         * Called only when a drag ends, with the snapped value.
         */
        void onScaleValueLastChange(float num);
    }

    private OnScaleValueChangeListener mOnScaleValueChangeListener;

    private void init(Context context) {
        //获取SurfaceHolder对象，并注册回调函数
        mSurfaceHolder = getHolder();
        // Drawing is driven by the surface callbacks below, so the holder callback must be
        // registered before the surface exists.
        mSurfaceHolder.addCallback(this);

        mScreenPos = new ScreenPos();

        mScaleMap = new LinkedHashMap<Float, Float>();


        mBackgroundColor = getResources().getColor(R.color.colorBackgroundDefault);

        //初始化基本参数
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mStartNum = 0;

        DisplayMetrics matrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(matrics);
        // Half of one millimetre in px, from the display metrics; each integer step spans this
        // distance, so if 1 mm is 16 px, mUnitMM is 8 and labelled ticks are 80 px apart.
        mUnitMM = NumUtils.getFloatHanfUp(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, matrics) / 2.0, 2);
        mRulerWidth = NumUtils.getFloatHanfUp(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, matrics), 2);
        mFontSize = NumUtils.getFloatHanfUp(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, matrics), 2);
        mDip1 = NumUtils.getFloatHanfUp(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, matrics), 2);

        // A touch-down within 50dip above or below the line grabs it.
        mTouchOffset = 50 * mDip1;

        mBottomPadding = mTopPadding = mDip1 * 10;

        SCREEN_W = matrics.widthPixels;
        SCREEN_H = matrics.heightPixels;

        mScalePaint = new Paint();
        mScalePaint.setColor(Color.WHITE);
        mScalePaint.setStrokeWidth(mDip1);
        mLinePaint = new Paint();
        mLinePaint.setColor(getResources().getColor(R.color.colorAccent));
        mLinePaint.setStrokeWidth(mDip1 * 2);

        mNumPaint = new Paint();
        mNumPaint.setTextSize(mFontSize);
        mNumPaint.setColor(Color.WHITE);
        mNumPaint.setAntiAlias(true);
    }

    /**
     * 尺子竖向尺寸最小值在标尺内部，最大值在标尺外部
     */
    private void draw() {

        // lockCanvas gives null when no surface exists; the drawRect below then throws, the catch
        // swallows it, and mScaleMap, mEndNum and mLastY stay as they were.
        Canvas canvas = mSurfaceHolder.lockCanvas();// 获得画布对象，开始对画布画画

        try {
            mWidth = getMeasuredWidth();
            mHeight = getMeasuredHeight();

            canvas.drawRect(new RectF(0, 0, mWidth, mHeight), mBackgroundPaint);

            // Defaults the range to start at 0 and, when no end is set, to as many steps as fit in
            // the height, e.g. 400 / 8 = 50.
            if (mStartNum == -1) {
                mStartNum = 0;
            }
            if (mEndNum == -1) {
                mEndNum = mStartNum + (int) (mHeight / mUnitMM);
            }

            // Ticks grow upward from the bottom padding.
            float startY = mHeight - mBottomPadding;
               // Cleared on each draw so lookups see only the current layout.
               mScaleMap.clear();
            for (int i = mStartNum; i <= mEndNum; i++) {

                mRulerScale = 0.5f;

                // Multiples of ten get a full-length tick and a label, other multiples of five a
                // three-quarter tick with an empty label, and the rest a half-length tick.
                if (i % 5 == 0) {

                    if ((i & 1) == 0) {
                        mRulerScale = 1f;
                        String num = String.valueOf(i);
                        Rect rect = new Rect();
                        mNumPaint.getTextBounds(num, 0, num.length(), rect);
                        // The baseline is lowered by half the text height, so the label is centred
                        // on its tick.
                        canvas.drawText(num, (mRulerWidth + mFontSize / 2), (startY + rect.height() / 2), mNumPaint);
                    } else {
                        String num = String.valueOf(i);
                        Rect rect = new Rect();
                        mNumPaint.getTextBounds(num, 0, num.length(), rect);
                        canvas.drawText("", (mRulerWidth + mFontSize / 2), (startY + rect.height() / 2), mNumPaint);
                        mRulerScale = 0.75f;
                    }
                }

                //绘制小于0.5或者为0.5的刻度，和大于0.5小于1的刻度
                RectF rectF = new RectF();
                rectF.left = 0;
                rectF.right = mRulerWidth * mRulerScale;
                // Each tick is a 2 px tall bar centred on startY.
                rectF.top = startY - 1;
                rectF.bottom = startY + 1;
                canvas.drawRect(rectF, mScalePaint);
                float tickValue = i / 1.f;
                //记录坐标系刻度值
                mScaleMap.put(tickValue, BigDecimal.valueOf(startY).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
                // Adds nine tenth-steps between this tick and the next, each 0.1 * mUnitMM higher;
                // with mUnitMM 8 and this tick at y 380, value i + 0.5 maps to 376. Keys go in
                // with rising value and falling y, which getScreenPos relies on.
                for (int j = 1; j <= 9; j++) {
                    //记录刻度与坐标系的映射
                    // The key is rounded to one decimal, as setLinePosition rounds the value it
                    // looks up, so 0.9 is found and not 0.90000004.
                    mScaleMap.put(NumUtils.getFloatHanfUp(tickValue + j * 0.1f, 1), startY - mUnitMM * j * 0.1f);
                }

                // Computed from the base each time, so rounding does not add up across ticks: with
                // height 400, padding 20 and mUnitMM 8, the third tick sits at 380 - 2 * 8 = 364.
                startY = mHeight - mBottomPadding - (i - mStartNum + 1) * mUnitMM;

                mLastNum = i;
                // Stops once the next tick would be above the top padding; with the numbers above
                // and a top padding of 20, ticks 0 to 45 are drawn.
                if (startY < mTopPadding ) {
                    break;
                }
            }

            // The loop leaves startY one step above the last drawn tick, so adding mUnitMM gives
            // that tick's y.
            mLastY = startY + mUnitMM;

            if (!misDraw) {
                mLineY = mHeight - mBottomPadding;
            }

            // The line starts three font sizes right of the ruler, clear of the labels, and runs
            // to the right edge.
            canvas.drawLine(mFontSize * 3 + mRulerWidth, mLineY, mWidth, mLineY, mLinePaint);
        } catch (Exception e) {
        } finally {
            if (canvas != null)
                mSurfaceHolder.unlockCanvasAndPost(canvas);//完成对画布的操作
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Any touch stops later draws from resetting the line to the bottom.
        misDraw = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onActionUp(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(event.getX(), event.getY());
                break;
        }
        // Consumes every event so the view keeps getting the move and up events of the gesture.
        return true;
    }

    private void onActionDown(float x, float y) {
        mLineOffset = Math.abs(y - mLineY);
        // Grabs the line only when the touch is within mTouchOffset of it; a distance of exactly
        // zero does not start a drag.
        if (mIsScrollable && (mLineOffset <= mTouchOffset)&&(mLineOffset > 0)) {
            mStartY = y;
            mLineScrollable = true;
        }
    }

    private void onActionMove(float x, float y) {
        if (mIsScrollable && mLineScrollable) {
            // Moves by the change since the previous event, then clamps between the bottom tick
            // and mLastY.
            mLineY += (y - mStartY);
            if (mLineY > (mHeight - mBottomPadding)) {
                mLineY = mHeight - mBottomPadding;
            } else if (mLineY < mLastY) {
                mLineY = mLastY;
            }

            if (mOnScaleValueChangeListener != null) {
                ScreenPos p = getScreenPos(mLineY);
                // The y reported here is raw, while the value is already snapped to the nearest
                // tenth.
                mOnScaleValueChangeListener.onScaleValueChangePx(mLineY);
                mOnScaleValueChangeListener.onScaleValueChangeMm(p.num);
            }

            mStartY = y;
            draw();
        }
    }

    private void onActionUp(float x, float y) {
        if (mIsScrollable && mLineScrollable) {
            mStartY = -1;
            // Snaps to the nearest tenth and moves the line there, so the line comes to rest on a
            // tenth mark.
            ScreenPos p = getScreenPos(mLineY);
            if (mOnScaleValueChangeListener != null&&mLineScrollable) {
                mOnScaleValueChangeListener.onScaleValueChangePx(p.coord);
                mOnScaleValueChangeListener.onScaleValueChangeMm(p.num);
                mOnScaleValueChangeListener.onScaleValueLastChange(p.num);
            }
            mLineY = p.coord;
            mLineScrollable = false;
            draw();
        }



    }

    /**
     * 开始刻度
     */
    public int getStartNum() {
        return mStartNum;
    }

    /**
     * 最后一个刻度
     */
    public int getEndNum() {
        // Returns the topmost drawn value, not the end passed to setNumRange.
        return mLastNum;
    }

    /**
     * 设置尺背景色
     *
     * @param color
     */
    @Override
    public void setBackgroundColor(int color) {
        // Stored in the paint only, so the view's own background is left alone and the colour
        // shows on the next draw; the null check covers calls made before init creates the paint.
        mBackgroundColor = color;
        if (mBackgroundPaint != null) {
            mBackgroundPaint.setColor(color);
        }
    }

    /**
     * 设置尺刻度和字体颜色
     *
     * @param color
     */
    public void setRulerColor(int color) {
        // No redraw here: the colours apply on the next draw.
        mScalePaint.setColor(color);
        mNumPaint.setColor(color);
    }

    /**
     * 设置位置线颜色
     *
     * @param color
     */
    public void setLineColor(int color) {
        mLinePaint.setColor(color);
    }


    /**
     * 根据刻度值获得对应px坐标
     *
     * @param mm 刻度值
     * @return px
     */
    public float getCoordPx(float mm) {
        // Values outside the drawn ticks give -1, as do values with no exact key, so callers must
        // first round to one decimal, as setLinePosition does.
        if (mm < mStartNum || mm > mLastNum) {
            return -1;
        }
        for (Map.Entry<Float, Float> entry : mScaleMap.entrySet()) {
            // The Float key is unboxed, so this is an exact float comparison against the stored
            // values, which are rounded to one decimal.
            if (entry.getKey() == mm) {
                return entry.getValue();
            }
        }
        return -1;
    }

    /**
     * 根据控件坐标获得对应的刻度和像素
     *
     * @param coord
     */
    public ScreenPos getScreenPos(float coord) {
        // Scans entries in insertion order, keeping each one at or below coord on screen, and
        // stops at the first one above it; that one wins if coord is within half a tenth-step
        // (0.05 * mUnitMM) below it, otherwise the kept one does. With 3.0 at y 356 and 3.1 at
        // 355.2, coord 355.5 is under 355.6 and gives 3.1. An empty map returns -1 for both.
        mScreenPos.num = -1;
        mScreenPos.coord = -1;
        for (Map.Entry<Float, Float> entry : mScaleMap.entrySet()) {
            // The first entry seeds the result, so a coord below the bottom tick snaps to it.
            if (mScreenPos.num == -1 && mScreenPos.coord == -1) {
                mScreenPos.num = entry.getKey();
                mScreenPos.coord = entry.getValue();
            }
            if (coord > entry.getValue()) {
                if ((coord) > ((entry.getValue() + entry.getValue() + mUnitMM * 0.1f) / 2)) {
                    break;
                }
            } else {
                if (mScreenPos.num == -1) {
                    mScreenPos.num = entry.getKey();
                    mScreenPos.coord = mLastNum;
                } else {
                    mScreenPos.num = entry.getKey();
                    mScreenPos.coord = entry.getValue();
                }
                continue;
            }
            mScreenPos.num = entry.getKey();
            mScreenPos.coord = entry.getValue();
            break;
        }
        return mScreenPos;
    }


    /**
     * 设置尺子显示的数值范围
     *
     * @param startNum 开始值
     * @param endNum   结束值
     */
    public void setNumRange(float startNum, float endNum) {

        // Ranges whose end is not above the start are ignored; both ends are truncated to int.
        if (endNum - startNum <= 0)return;
        mStartNum = (int) startNum;
        mEndNum = (int) endNum;
        this.draw();
    }

    /**
     * 获取当前线始终在标尺平行点
     */
    public float getPositionMm() {
        // Snapped value under the line, which can differ from the raw mLineY during a drag.
        return getScreenPos(mLineY).num;
    }

    /**
     * 获取当前线始终在标尺平行点
     */
    public float getPositionPx() {
        return getScreenPos(mLineY).coord;
    }

    /**
     * 设置位置线位置
     *
     * @param mm mm值
     */
    public void setLinePosition(float mm) {
        // Set before drawing so the draw keeps this position instead of resetting it to the
        // bottom.
        misDraw = true;
        // The lookup uses the map from the previous draw, so before any successful draw, or for a
        // value out of range, nothing changes.
        float px = getCoordPx(NumUtils.getFloatHanfUp(mm, 1));
        if (px != -1) {
            mLineY = px;
            this.draw();

            ScreenPos pos = getScreenPos(mLineY);
            if (mOnScaleValueChangeListener != null) {
                // Reports px and value, but not onScaleValueLastChange.
                mOnScaleValueChangeListener.onScaleValueChangePx(pos.coord);
                mOnScaleValueChangeListener.onScaleValueChangeMm(pos.num);
            }
        }
    }

    /**
     * 设置尺顶部padding
     */
    public void setTopPadding(int topPadding) {
        // A larger top padding leaves room for fewer ticks and can lower mLastNum and raise
        // mLastY.
        mTopPadding = topPadding;
        draw();
    }

    /**
     * 设置尺底部padding
     */
    public void setBottomPadding(float bottomPadding) {
        // Moves the bottom tick; a line already placed by touch keeps its old y.
        mBottomPadding = bottomPadding;
        draw();
    }

    /**
     * 设置刻度值改变监听
     *
     * @param listener
     */
    public void setOnScaleValueChangeListener(OnScaleValueChangeListener listener) {
        mOnScaleValueChangeListener = listener;
    }


    public void setScrollable(boolean isScrollable) {
        // When false, touches no longer move the line.
        this.mIsScrollable = isScrollable;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // First draw with a real surface, which builds the map that lookups depend on.
        draw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Redraws for the new size; mEndNum keeps the value set by the first draw.
        draw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }


}
