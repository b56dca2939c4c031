/*
 * Shows a splash image and a swipeable guide, then moves on to MainActivity. Without the GUIDE
 * extra, a one-second delay either opens MainActivity straight away or swaps the splash for the
 * guide, depending on the package name and a flag in SharedPreferences. The pager, the dot row and
 * the confirm button follow one image list, and onPageSelected keeps them in step. Every exit path
 * goes through startMainActivity, which opens MainActivity only once.
 */
package com.lordetor.rmcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lordetor.rmcontrol.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "colin";
    private static final String SECTION = "GUIDE";
    private static final String SECTION_KEY = "GUIDE_KEY";
    private RelativeLayout mRlGuide;
    private ViewPager mVpGuide;
    private TextView mTvTitle;
    private ImageView mImageView;
    private LinearLayout mLlPoint;
    /**
     * Maps each guide image resource to its title. The pages follow the SparseArray's key order,
     * which is ascending resource id, and all the titles here are empty.
     */
    private final SparseArray<String> mDatas = new SparseArray<String>() {
        {
            put(R.drawable.guide1, "");
            put(R.drawable.guide2, "");
            put(R.drawable.guide3, "");
        }
    };
    /**
     * The page index whose dot is currently enabled, so onPageSelected can disable it when the
     * page changes.
     */
    private int mPrePagePos;
    //文本跳转
    private TextView mTvSkip;
    //按钮
    private Button mBtnConfirm;

    private GuidePagerAdapter mGuidePagerAdapter;
    private Handler handler;
    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            //设置dot点
            int pagePos = position % mImgViews.size();
            mTvTitle.setText(mDatas.valueAt(pagePos));
            mLlPoint.getChildAt(mPrePagePos).setEnabled(false);
            mLlPoint.getChildAt(pagePos).setEnabled(true);
            if (pagePos == mImgViews.size() - 1) {
                mBtnConfirm.setVisibility(View.VISIBLE);
            } else {
                mBtnConfirm.setVisibility(View.INVISIBLE);
            }
            mPrePagePos = pagePos;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    private List<ImageView> mImgViews = new ArrayList<>();
    /**
     * Each message moves the pager forward one page and queues the next message after 1000 ms, so
     * once started it keeps advancing.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // 切换到下一页
            mVpGuide.setCurrentItem(mVpGuide.getCurrentItem() + 1);
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };
    /**
     * Set on the first call to startMainActivity, so touches, the timer and the buttons together
     * open MainActivity only once.
     */
    private boolean isStartMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an existing task is brought to the front, this instance finishes right away, so the
        // splash does not run a second time on top of it.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        initView();
        initData();
    }

    // 首页图标 + 引导页面
    private void initView() {
        mImageView = findViewById(R.id.iv_splash);
        mRlGuide = findViewById(R.id.rl_guide);
        //初始化 ViewPager
        mVpGuide = findViewById(R.id.vp_guide);
        //title
        mTvTitle = findViewById(R.id.tv_title);
        //dot
        mLlPoint = findViewById(R.id.ll_point);
        //立即体验
        mTvSkip = findViewById(R.id.tv_skip);

        mBtnConfirm = findViewById(R.id.btn_confirm);
    }

    private void initData() {
        for (int i = 0; i < mDatas.size(); i++) {
            //初始化引导页的图片
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(mDatas.keyAt(i));
            mImgViews.add(imageView);
            //初始化引导页的小圆点
            ImageView pointView = new ImageView(this);
            pointView.setBackgroundResource(R.drawable.sel_point);
            mLlPoint.addView(pointView);
            // Each dot is 10 dp square. Only the first dot starts enabled and has no left margin,
            // and every later dot starts disabled with a 10 dp margin.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(SplashActivity.this, 10), dpToPx(SplashActivity.this, 10));

            if (i == 0) {
                //设置一开始的点为enable
                pointView.setEnabled(true);
            } else if (i != mDatas.size()) {
                //其他点设置不可用
                pointView.setEnabled(false);
                //设置左边距为10dp
                layoutParams.leftMargin = dpToPx(SplashActivity.this, 10);
            }
            pointView.setLayoutParams(layoutParams);
        }
        mGuidePagerAdapter = new GuidePagerAdapter(mImgViews);
        mVpGuide.setAdapter(mGuidePagerAdapter);
        mVpGuide.addOnPageChangeListener(mOnPageChangeListener);
        // mPrePagePos is still 0 here, so the first title is shown before any page change.
        mTvTitle.setText(mDatas.valueAt(mPrePagePos));

        mTvSkip.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);

        // With the GUIDE extra set to true, the guide is shown at once, with no splash delay and
        // no check of the saved flag.
        if (getIntent().getBooleanExtra(SECTION, false)) {
            mImageView.setVisibility(View.GONE);
            mRlGuide.setVisibility(View.VISIBLE);
        } else {
            // After a one-second splash, this package always skips the guide. Other packages skip
            // it only when it has been seen before.
            // Kept in handler, so onDestroy cancels the delay of a splash that is closed or recreated.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Utils.getPackageName() != null && Utils.getPackageName().equalsIgnoreCase("com.lordetor.rmoffice")) {
                        startMainActivity();
                    } else {
                        if (getGuideInfo()) {
                            startMainActivity();
                        } else {
                            mImageView.setVisibility(View.GONE);
                            mRlGuide.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }, 1000);
        }
    }

    public void setMidPos() {
        int midPos = Integer.MAX_VALUE / 2;
        int offset = midPos % mImgViews.size();
        mVpGuide.setCurrentItem(midPos - offset);
    }

    private boolean getGuideInfo() {
        // Returns false until saveGuideInfo has stored true, so a first install sees the guide.
        SharedPreferences sharedPreferences = SplashActivity.this.getSharedPreferences(SECTION, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(SECTION_KEY, false);
    }

    private void saveGuideInfo() {
        SharedPreferences sharedPreferences = SplashActivity.this.getSharedPreferences(SECTION, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(SECTION_KEY, true).apply();
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.0 gives 20.5, which becomes 20
     * px.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int pxToDp(Context context, float pxValue) {
        // For example, 30 px at density 3.0 gives 10.5, which becomes 10 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        // Any click marks the guide as seen before it is dispatched, so both skip and confirm stop
        // the guide from appearing again.
        saveGuideInfo();
        switch (v.getId()) {
            case R.id.tv_skip:
                startMainActivity();
                break;
            case R.id.btn_confirm:
                startMainActivity();
                break;
            default:
                break;
        }
    }

    // 跳转到MainAct
    private void startMainActivity() {
        if (!isStartMain) {
            isStartMain = !isStartMain;
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * A touch that no view consumes goes to MainActivity at once, without saving the guide flag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        startMainActivity();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up reaches the superclass with KEYCODE_UNKNOWN in place of its real code, so
        // the default handling never sees the actual key, back included.
        return super.onKeyUp(KeyEvent.KEYCODE_UNKNOWN, event);
    }

    /**
     * Holds the same list object as mImgViews. getCount returns its size, so pages run from 0 to
     * size - 1 and the remainder in instantiateItem leaves those positions unchanged.
     */
    class GuidePagerAdapter extends PagerAdapter {
        private final List<ImageView> imgViews;

        public GuidePagerAdapter(List<ImageView> imgViews) {
            this.imgViews = imgViews;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            //通过取余来判定mImgViews中的孩子View
            position %= mImgViews.size();
            ImageView imageView = imgViews.get(position);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the ImageView that instantiateItem returned, so removing it detaches
            // that page from the pager.
            View imageView = (View) object;
            Log.e(TAG, "instantiateItem: " + position + " imageview=" + imageView);
            container.removeView(imageView);
        }

        @Override
        public int getCount() {
            return imgViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
