/*
 * Runs a bed or table remote-control screen: it inflates a layout, walks the view tree to attach
 * one shared touch handler to every RichButton, and then builds one of several screen variants
 * chosen by the interface number held in utils. The lifting-table variant runs two worker threads:
 * one repeats motor commands while a motor button is held, and one turns heights queued by
 * mLiftingLisenter into a stepped ruler animation. Those threads share mPressValue, mTableInfos
 * and mLastHeight with the UI thread. The "rmcs" variant checks a motor-configuration form and
 * serializes it into one hex string for utils.splitPacketSend. RichButton presses reach
 * utils.combineData on down and up only after Bluetooth, ringing and connection checks pass.
 */
package com.lordetor.rmcontrol.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.lordetor.rmcontrol.AppJava;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.activity.AlarmClockActivity;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.base.BaseFragment;
import com.lordetor.rmcontrol.dialog.FanDialog;
import com.lordetor.rmcontrol.interfaces.ITableOld;
import com.lordetor.rmcontrol.popupwindow.PopWindow;
import com.lordetor.rmcontrol.receiver.AppReceiver;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.tools.LiftingLisenter;
import com.lordetor.rmcontrol.tools.LogUtil;
import com.lordetor.rmcontrol.tools.ScreenUtils;
import com.lordetor.rmcontrol.tools.UnitType;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.RichButton;
import com.lordetor.rmcontrol.view.RulerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RemoteFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Unit codes that arrive through mLiftingLisenter.setUnit: "00" selects the millimetre display
     * and "01" the inch display.
     */
    public static final String CM = "00";
    public static final String INCH = "01";
    /**
     * Request code passed to requestPermissions when a voice button is pressed without
     * RECORD_AUDIO granted.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    /**
     * Vertical slack in pixels for isBtnRelease, so a finger can drift this far above or below a
     * pressed button before it counts as having left it.
     */
    private static final int DISTANCE_Y_CANCEL = 50;
    private static final String TAG = "colin";
    /**
     * True while the head side is selected and false for the foot side. It is passed unchanged to
     * every utils.combineData call.
     */
    private boolean isHead = true;
    private int status;
    private Object tag;
    /**
     * Side or tag string handed to utils.combineData. onCreate sets it to tag_none, and each
     * ACTION_DOWN on a RichButton overwrites it from that button's tag.
     */
    private String tagFlag;
    /**
     * Found by traverseView and recoloured when a head-tagged or foot-tagged button is pressed.
     */
    private RichButton btn_head;// 床头
    private RichButton btn_foot;// 床脚
    private TextView mTvUnit;
    /**
     * Heights of the four leg images, measured once after layout. They are the baseline the ruler
     * listener adds its correction to.
     */
    private float iv1Height;
    private float iv2Height;
    private float iv3Height;
    private float iv4Height;
    private float mPxPerMm;
    private Vibrator vibrator;
    private TextView tvMode1;
    private TextView tvMode2;
    private TextView tvMode3;
    private int mTime = 0;
    private Switch mSwUnit;
    private TextView mTvValue;
    private ImageView iv1;
    private ImageView iv2;
    private ImageView iv3;
    private ImageView iv4;
    private Button ivM1;
    private Button ivM2;
    private Button ivM3;
    private Button ivM4;
    private RulerView mRulerView;
    /**
     * Sum of the four measured image heights. It is given to the ruler as bottom padding and
     * subtracted again when the leg images are resized.
     */
    private float mBottomPadding;
    /**
     * Chooses whether mTvValue shows the millimetre value or the inch value. In the shown code
     * only setUnit changes it, in response to the device.
     */
    private UnitType mUnitType = UnitType.MM;
    /**
     * Keeps the motor send thread looping. onDestroy clears it so the loop exits at its next
     * check.
     */
    private volatile boolean mSendFlag;
    private Thread mSendThread;
    /**
     * Read and written by the lifting listener and cleared in onDestroy.
     */
    private volatile boolean mIsMoving = false;
    /**
     * Last height delivered through setInitHeight.
     */
    private float mCurHeight = 0;
    /**
     * Motor code of the motor button currently held, or -1 when none is held. The UI thread writes
     * it and the send thread reads it.
     */
    private volatile int mPressValue = -1;
    /**
     * Ruler position currently shown. Zero is treated as "not yet known", so the table thread
     * adopts the first queued height without animating to it.
     */
    private float mLastHeight = 0;
    /**
     * Inch counterpart of mLastHeight, recomputed in setTableHeight.
     */
    private float mInchHeight = 0;
    /**
     * Keeps mTableThread looping until onDestroy clears it.
     */
    private volatile boolean mIsLoop = true;
    /**
     * FIFO of heights reported by the device. setHeight appends entries and mTableThread consumes
     * them. Vector synchronizes each single call, but a get followed by a remove is not atomic,
     * which is acceptable because only the table thread removes entries.
     */
    private Vector<TableInfo> mTableInfos = new Vector<>();
    /**
     * Milliseconds between 0.1 ruler steps. A 3.0 change takes 30 steps, or about 0.6 s of
     * animation.
     */
    private long mLoopTime = 20;
    /**
     * Values written into utils.curMode when the first, second or third mode tab is tapped.
     * initData starts at 0, which matches mode1.
     */
    private int mode1 = 0;
    private int mode2 = 1;
    private int mode3 = 2;
    private View touchView;
    private Thread mMonitorThread;
    private RadioGroup rgMotor1;
    private RadioGroup rgMotor2;
    private RadioGroup rgMotor3;
    private RadioGroup rgMotor4;
    private RadioGroup rgTxType;
    private RadioGroup rgCode;
    private RadioGroup rgId;
    private Button btnSend;
    /**
     * Motor-order inputs of the rmcs form. onClick requires each one to hold a number from 1 to 12
     * with no two alike, and getMotor encodes each as one byte.
     */
    private EditText etM1Up, etM1Down, etM2Up, etM2Down, etM12Up, etM12Down, etM3Up, etM3Down,
            etM4Up, etM4Down, etM34Up, etM34Down;
    /**
     * Timing inputs of the rmcs form. getHigh and getLow encode each as two bytes. Blank fields
     * are filled with "0" before sending.
     */
    private EditText etM1UpStartTime, etM1UpPauseTime, etM1DownStartTime, etM1DownPauseTime,
            etM2UpStartTime, etM2UpPauseTime, etM2DownStartTime, etM2DownPauseTime,
            etM12UpStartTime, etM12UpPauseTime, etM12DownStartTime, etM12DownPauseTime,
            etM3UpStartTime, etM3UpPauseTime, etM3DownStartTime, etM3DownPauseTime,
            etM4UpStartTime, etM4UpPauseTime, etM4DownStartTime, etM4DownPauseTime,
            etM34UpStartTime, etM34UpPauseTime, etM34DownStartTime, etM34DownPauseTime,
            etTotalPauseTime,etTotalStartCount;
    /**
     * Release and hold toggles, looked up only for the yfrm, ygrm, brrm, aprm and aqrm layouts.
     */
    private RichButton btnRelease;
    private RichButton btnHold;
    /**
     * Mode buttons whose press status and long-press companions setReleaseHold switches. They
     * exist only in the yfrm layout, which has M1, M2 and Flat, and the ygrm/brrm layouts, which
     * add TV, ZG and Snore.
     */
    private RichButton btnM1;
    private RichButton btnM2;
    private RichButton btnTv;
    private RichButton btnZg;
    private RichButton btnSnore;
    private RichButton btnFlat;
    private RichButton btnM1Long;
    private RichButton btnM2Long;
    private RichButton btnTvLong;
    private RichButton btnZgLong;
    private RichButton btnSnoreLong;

    /**
     * Hands the context and layout resource id to BaseFragment.
     */
    public RemoteFragment(Context context, int layoutId) {
        super(context, layoutId);
    }

    // Animates the ruler towards each queued height in 0.1 steps
    private Thread mTableThread = new Thread(new Runnable() {
        // Starts only once, from initTableView, together with the send thread, so it runs only for
        // the lifting-table layouts.
        @Override
        public void run() {
            // Each pass takes the oldest queued height, animates mLastHeight toward it in 0.1
            // steps, lands exactly on it, and only then drops it from the queue.
            while (mIsLoop) {


                // An empty queue is polled every 100 ms rather than waited on.
                if(mTableInfos.size()<=0){
                   delay(100);
                   continue;
                }
                // The entry is only read here, not removed, so setHeight can keep appending while
                // this target is being animated.
                TableInfo tableInfo = mTableInfos.get(0);
                float curMm = tableInfo.getCurMm();
                float curInch  = tableInfo.getCurInch();
                // On the first reading the animation starts at the target, so nothing visibly
                // scrolls up from zero.
                if(mLastHeight==0) {
                    mLastHeight = curMm;
                }
                // Number of 0.1 steps between the shown and target values. For 62.0 to 63.5 this
                // is 15. Because the float product is truncated, rounding error can cost one step,
                // but the final assignment after the loops still lands exactly on the target.
                int steps = (int) (Math.abs(curMm-mLastHeight)*10);
                // Changes larger than 3.0 are not animated. For 60.0 to 64.0 steps is 40,
                // mLastHeight snaps to 64.0, gap becomes 0 and neither loop runs.
                if(steps>30){
                    mLastHeight = curMm;
                }
                // Signed gap rounded to one decimal by utils.getFloatNum. Upward steps need a gap
                // above 0.1, so a gap of exactly 0.1 goes straight to the final set. Downward
                // steps start for any negative gap.
                double gap = utils.getFloatNum(curMm-mLastHeight, 1);
                if(gap>0.1){
                    // Each step is rounded back to one decimal so that float error cannot build up
                    // across steps. The loop stops early once it passes the target and sleeps
                    // mLoopTime between steps.
                    for(int i=0;i<steps;i++){
                        mLastHeight = utils.getFloatNum(mLastHeight+0.1f,1);
                        setTableHeight(mLastHeight);
                        if(mLastHeight>curMm) {
                            break;
                        }
                        delay(mLoopTime);
                    }
                }else if(gap<0){
                    // Mirror of the upward loop. It subtracts 0.1 per step and stops once it falls
                    // below the target.
                    for(int i=0;i<steps;i++){
                        mLastHeight = utils.getFloatNum(mLastHeight-0.1f,1);
                        setTableHeight(mLastHeight);
                        if(mLastHeight<curMm) {
                            break;
                        }
                        delay(mLoopTime);
                    }
                }
                // Always finishes on the exact target, whether the value was animated, snapped or
                // already equal.
                mLastHeight = curMm;
                setTableHeight(mLastHeight);
                // The processed entry is dropped only now, so the next target is animated starting
                // from this one.
                if(mTableInfos.size()>0) {
                    mTableInfos.remove(0);
                }
                // Pause between targets, so that consecutive readings are spaced at least
                // mLoopTime apart.
                delay(mLoopTime);
            }
        }
    });

    /**
     * Registered with utils in initData for the wfrm and fwrm layouts, and in traverseView for any
     * TextView tagged "LIFT". setHeight only enqueues values, while setInitHeight and setUnit
     * update views directly.
     */
    private final LiftingLisenter mLiftingLisenter = new LiftingLisenter() {
        @Override
        public void setInitHeight(float mmHeight, float inchHeight) {
            // Sets both the animation start point and mCurHeight, so the next queued height
            // animates from this value rather than from zero.
            mLastHeight = mmHeight;
            mRulerView.setLinePosition(mLastHeight);
            mCurHeight = mmHeight;
            if (mUnitType == UnitType.MM) {
                mTvValue.setText(String.valueOf(mmHeight));
            } else if (mUnitType == UnitType.INCH) {
                mTvValue.setText(String.valueOf(inchHeight));
            }
        }

        @Override
        public void setUnit(String unit) {
            // A unit code other than CM or INCH leaves the display unchanged. A change in the
            // switch's checked state fires its listener in initTableView, which sends the matching
            // unit command back and restyles the switch.
            if (unit.equals(CM)) {
                mUnitType = UnitType.MM;
                mTvUnit.setText(getString(R.string.f_cm));
                mSwUnit.setChecked(false);
            } else if (unit.equals(INCH)) {
                mUnitType = UnitType.INCH;
                mTvUnit.setText(getString(R.string.f_inch));
                mSwUnit.setChecked(true);
            }
        }

        @Override
        public void setRange(float minIncValue, float maxIncValue) {
            // Replaces the 60 to 125 default range that initTableView gives the ruler.
            mRulerView.setNumRange(minIncValue, maxIncValue);
        }

        private void startMonitorTable() {
            if (mIsMoving) {
                return;
            }
            mRulerView.setScrollable(false);
            mIsMoving = true;
            mMonitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    float height = mCurHeight;
                    while (true) {
                        if (!mIsMoving) {
                            break;
                        }
                        try {
                            Thread.sleep(300);
                            if (height != mCurHeight) {
                                height = mCurHeight;
                            } else {
                                mIsMoving = false;
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mRulerView.setScrollable(true);
                }
            });
            mMonitorThread.start();
        }

        @Override
        public void setHeight(float mmHeight, float inchHeight) {
            // Readings that arrive while the fragment is detached are dropped.
            if (getActivity() == null) {
                return;
            }
            mTableInfos.add(new TableInfo(mmHeight,inchHeight));
        }
    };
    /**
     * Set while the phone rings and cleared when it is idle, through the listener registered in
     * onCreate. While it is true, onTouch ignores RichButton touches.
     */
    private boolean isRinging = false;

    /**
     * One reported reading. Only curMm drives the animation, and the inch value is recomputed from
     * it in setTableHeight.
     */
    class TableInfo {
        private float curMm;
        private float curInch;

        public float getCurMm() {
            return curMm;
        }

        public float getCurInch() {
            return curInch;
        }

        public TableInfo(float curMm,float curInch){
            this.curMm = curMm;
            this.curInch = curInch;
        }
    }

    /**
     * Called from mTableThread. It derives the inch value by dividing by 2.54 and rounding to one
     * decimal, so 63.5 gives 25.0. It then posts the ruler and text update to the UI thread. The
     * posted runnable reads the fields when it runs, so it shows the latest values.
     */
    private void setTableHeight(float mmHeight){
        mLastHeight = mmHeight;
        mInchHeight  =  utils.getFloatNum(mLastHeight / 2.54f,1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRulerView.setLinePosition(mLastHeight);
                setUnitValue(mLastHeight,mInchHeight);
            }
        });
    }

    /**
     * Shows either the ruler value or its inch counterpart, chosen by mUnitType.
     */
    private void setUnitValue(float height, float inchHeight) {
        if (mUnitType == UnitType.MM) {
            mTvValue.setText(String.valueOf(height));
        } else if (mUnitType == UnitType.INCH) {
            mTvValue.setText(String.valueOf(inchHeight));
        }
    }

    /**
     * Sleeps for the given milliseconds. An interruption is only printed, and the calling loop
     * carries on.
     */
    private void delay(long delay){
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attached to the four motor buttons. It returns false, so the Buttons keep their own touch
     * behaviour. Only DOWN, UP and CANCEL change state, and the send thread does the actual
     * transmitting.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        case R.id.ivM1:
                            // ivM1 to ivM3 put their code in the last byte of the 0x96 command.
                            // The ivM4 code 0x40 makes the send thread use the 0x95 command with a
                            // zero payload instead.
                            mPressValue = 0x04;
                            break;
                        case R.id.ivM2:
                            mPressValue = 0x08;
                            break;
                        case R.id.ivM3:
                            mPressValue = 0x10;
                            break;
                        case R.id.ivM4:
                            mPressValue = 0x40;
                            break;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting the finger, or a cancelled touch, stops the send thread's repeats.
                    mPressValue = -1;
                    break;
            }
            return false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsMoving = false;
        mSendFlag = false;
        mSendThread = null;
        mIsLoop = false;
        mTableThread = null;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return super.getDefaultViewModelProviderFactory();
    }

    /**
     * Torch state that flips on each press of a torch-once button and is passed to utils.setTorch.
     */
    private boolean isOpenTorch = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagFlag = context.getString(R.string.tag_none);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        AppReceiver.setPhoneStateLisener(new AppReceiver.PhoneStateLisener() {
            @Override
            public void onPhoneIdle() {
                isRinging = false;
            }

            @Override
            public void onPhoneOffhook() {

            }

            @Override
            public void onPhoneRinging() {
                // Uses the same reset to 0 that changeStatus applies when a finger slides off a
                // button, and frees the key slot for after the call.
                utils.setComMode(0);
                btnView = null;
                isRinging  =true;
            }
        });
    }

    @Override
    public View initView(int resLayoutId) {
        return activity.getLayoutInflater().inflate(resLayoutId, null);
    }

    /**
     * Switches the mode buttons between release behaviour and hold behaviour. Release uses
     * press_long for the mode buttons and press_once for Flat, and hides the long-press
     * companions. Hold sets every button to press_continue and shows the companions. Other
     * interface numbers change nothing, because their layouts never looked these buttons up.
     */
    private void setReleaseHold(boolean isRelease){
        if(utils.localInterfaceNo.equalsIgnoreCase("yfrm")){
            if(isRelease){
                btnM1.setPressStatus(getString(R.string.press_long));
                btnM2.setPressStatus(getString(R.string.press_long));
                btnFlat.setPressStatus(getString(R.string.press_once));
                btnM1Long.setVisibility(View.INVISIBLE);
                btnM2Long.setVisibility(View.INVISIBLE);
            }else{
                btnM1.setPressStatus(getString(R.string.press_continue));
                btnM2.setPressStatus(getString(R.string.press_continue));
                btnFlat.setPressStatus(getString(R.string.press_continue));
                btnM1Long.setVisibility(View.VISIBLE);
                btnM2Long.setVisibility(View.VISIBLE);
            }
        }else if(utils.localInterfaceNo.equalsIgnoreCase("ygrm")||utils.localInterfaceNo.equalsIgnoreCase("brrm")){
            if(isRelease){
                btnM1.setPressStatus(getString(R.string.press_long));
                btnM2.setPressStatus(getString(R.string.press_long));
                btnTv.setPressStatus(getString(R.string.press_long));
                btnZg.setPressStatus(getString(R.string.press_long));
                btnSnore.setPressStatus(getString(R.string.press_long));
                btnFlat.setPressStatus(getString(R.string.press_once));
                btnM1Long.setVisibility(View.INVISIBLE);
                btnM2Long.setVisibility(View.INVISIBLE);
                btnTvLong.setVisibility(View.INVISIBLE);
                btnZgLong.setVisibility(View.INVISIBLE);
                btnSnoreLong.setVisibility(View.INVISIBLE);

            }else{
                btnM1.setPressStatus(getString(R.string.press_continue));
                btnM2.setPressStatus(getString(R.string.press_continue));
                btnTv.setPressStatus(getString(R.string.press_continue));
                btnZg.setPressStatus(getString(R.string.press_continue));
                btnSnore.setPressStatus(getString(R.string.press_continue));
                btnFlat.setPressStatus(getString(R.string.press_continue));
                btnM1Long.setVisibility(View.VISIBLE);
                btnM2Long.setVisibility(View.VISIBLE);
                btnTvLong.setVisibility(View.VISIBLE);
                btnZgLong.setVisibility(View.VISIBLE);
                btnSnoreLong.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Runs only for the wfrm and fwrm layouts. It binds the unit switch, ruler and motor buttons,
     * starts the send and animation threads once, and links ruler gestures and device callbacks to
     * the views.
     */
    private void initTableView(View rootView) {
        mTvUnit = rootView.findViewById(R.id.tvUnit);
        mSwUnit = rootView.findViewById(R.id.swUnit);
        mSwUnit.setChecked(false);
        mSwUnit.setSwitchPadding(15);                                    // 更改padding使圆圈距离文字远些
        mSwUnit.setSwitchTextAppearance(activity, R.style.sw_false);     // 更改样式
        mSwUnit.setText(activity.getString(R.string.f_cm));
        mSwUnit.setTextColor(Color.WHITE);
        // Runs both for user toggles and for setChecked calls from setUnit. Each run sends the
        // unit command, whose last byte is 1 for inches and 0 for centimetres, and restyles the
        // switch.
        mSwUnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    utils.sendBytesData(new Byte[]{(byte) 0x6E, (byte) 0x91, (byte) 0x00, (byte) 0x01});
                    mTvUnit.setText(activity.getString(R.string.f_inch));
                    mSwUnit.setText(activity.getString(R.string.f_inch));
                    mSwUnit.setSwitchTextAppearance(activity, R.style.sw_true);

                } else {
                    utils.sendBytesData(new Byte[]{(byte) 0x6E, (byte) 0x91, (byte) 0x00, (byte) 0x00});
                    mTvUnit.setText(activity.getString(R.string.f_cm));
                    mSwUnit.setText(activity.getString(R.string.f_cm));
                    mSwUnit.setSwitchTextAppearance(activity, R.style.sw_false);
                }
            }
        });
        mTvValue = rootView.findViewById(R.id.tvValue);
        iv1 = rootView.findViewById(R.id.iv1);
        iv2 = rootView.findViewById(R.id.iv2);
        iv3 = rootView.findViewById(R.id.iv3);
        iv4 = rootView.findViewById(R.id.iv4);
        ivM1 = rootView.findViewById(R.id.ivM1);
        ivM2 = rootView.findViewById(R.id.ivM2);
        ivM3 = rootView.findViewById(R.id.ivM3);
        ivM4 = rootView.findViewById(R.id.ivM4);

        ivM1.setOnTouchListener(mOnTouchListener);
        ivM2.setOnTouchListener(mOnTouchListener);
        ivM3.setOnTouchListener(mOnTouchListener);
        ivM4.setOnTouchListener(mOnTouchListener);

        // The null check keeps the two worker threads from being started a second time if this
        // setup runs again.
        if (mSendThread == null) {
            mSendFlag = true;
            mSendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if (!mSendFlag) {
                            break;
                        }
                        if (!utils.isConnected) {
                            continue;
                        }
                        // While a motor button is held, its command is resent every 200 ms until
                        // ACTION_UP or ACTION_CANCEL resets mPressValue to -1.
                        if(mPressValue!=-1) {
                            if(mPressValue != 0x40) {
                                utils.sendBytesData(new Byte[]{(byte) 0x6E, (byte) 0x96, (byte) 0x00, (byte) mPressValue});
                            }else{
                                utils.sendBytesData(new Byte[]{(byte) 0x6E, (byte) 0x95, (byte) 0x00, (byte) 0x00});
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            mSendThread.start();
            // The animation thread starts together with the send thread, so queued heights are
            // consumed only once the ruler exists.
            mTableThread.start();
        }

        mRulerView = rootView.findViewById(R.id.rulerView);
        mRulerView.setTopPadding(80);
        // Default range, used until the device reports its own through setRange.
        mRulerView.setNumRange(60.0f, 125.0f);
        mPxPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, new DisplayMetrics());  // 代表1mm有多少px的意思
        // Posted so that it runs after layout, when getHeight returns real sizes. The four image
        // heights together become the ruler's bottom padding, and the text then shows the ruler's
        // current position.
        iv1.post(new Runnable() {
            @Override
            public void run() {
                iv1Height = iv1.getHeight();
                iv2Height = iv2.getHeight();
                iv3Height = iv3.getHeight();
                iv4Height = iv4.getHeight();
                mBottomPadding = iv1Height + iv2Height + iv3Height + iv4Height;
                mRulerView.setBottomPadding(mBottomPadding);
                mTvValue.setText(String.valueOf(mRulerView.getPositionMm()));
            }
        });

        mRulerView.setOnScaleValueChangeListener(new RulerView.OnScaleValueChangeListener() {
            // Splits the gap between the ruler height, the bottom padding and the scale offset
            // evenly between the two middle leg images. With a 1000 px ruler, 400 px of padding
            // and pxValue 500, each image grows by 50 px. A negative result shrinks them.
            @Override
            public void onScaleValueChangePx(float pxValue) {
                // 调整桌腿图片高度以跟随刻度
                float reviseHeight = (mRulerView.getHeight() - mBottomPadding - pxValue) / 2;
                ViewGroup.LayoutParams params2 = iv2.getLayoutParams();
                params2.height = Math.round(iv2Height + reviseHeight);
                iv2.setLayoutParams(params2);
                ViewGroup.LayoutParams params3 = iv3.getLayoutParams();
                params3.height = Math.round(iv3Height + reviseHeight);
                iv3.setLayoutParams(params3);
            }

            // Rounds to one decimal, half-even, through BigDecimal. 63.25 shows as 63.2 and 63.75
            // as 63.8, or its inch value when the unit is inches.
            @Override
            public void onScaleValueChangeMm(float mm) {
                BigDecimal bd = new BigDecimal(mm);
                bd = bd.setScale(1, BigDecimal.ROUND_HALF_EVEN);
                setUnitValue(bd.floatValue(), utils.getFloatNum(bd.floatValue() / 2.54f, 1));
            }

            // Sends the ruler value, whichever unit is shown. It scales by 10 and splits the
            // result in base 100, so 63.5 becomes 635 and is sent as bytes 6 and 35.
            @Override
            public void onScaleValueLastChange(float lastValue) {
                int value = Math.round(lastValue * 10);
                utils.sendBytesData(new Byte[]{(byte) 0x6E, (byte) 0x88, (byte) (value / 100), (byte) (value % 100)});
            }
        });

        // Callback through which utils shows or hides the motor buttons and the unit switch and
        // locks or unlocks ruler scrolling. The change is posted to the UI thread.
        utils.setITableOld(new ITableOld() {
            @Override
            public void setBtnVisible(boolean isVisible) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isVisible){
                            ivM1.setVisibility(View.VISIBLE);
                            ivM2.setVisibility(View.VISIBLE);
                            ivM3.setVisibility(View.VISIBLE);
                            ivM4.setVisibility(View.VISIBLE);
                            mSwUnit.setVisibility(View.VISIBLE);
                            mRulerView.setScrollable(true);
                        }else{
                            ivM1.setVisibility(View.INVISIBLE);
                            ivM2.setVisibility(View.INVISIBLE);
                            ivM3.setVisibility(View.INVISIBLE);
                            ivM4.setVisibility(View.INVISIBLE);
                            mSwUnit.setVisibility(View.INVISIBLE);
                            mRulerView.setScrollable(false);
                        }
                    }
                });
            }
        });
        utils.setOldPack(null);
    }

    @Override
    public void initData() {
        super.initData();
        utils.setPressed(true);
        View rootView = getRootView();
        utils.curMode = 0;
        tvMode1 = rootView.findViewById(R.id.tvMode1);
        tvMode2 = rootView.findViewById(R.id.tvMode2);
        tvMode3 = rootView.findViewById(R.id.tvMode3);
        if (tvMode1 != null) {
            tvMode1.setOnClickListener(this);
        }
        if (tvMode2 != null) {
            tvMode2.setOnClickListener(this);
        }
        if (tvMode3 != null) {
            tvMode3.setOnClickListener(this);
        }
        // The root view is not a RichButton, so for the root onTouch only asks for a Bluetooth
        // check when Bluetooth is off.
        rootView.setOnTouchListener(this);
        traverseView(rootView);
        // Later branches and mOnClickListener read this snapshot, while setReleaseHold reads
        // utils.localInterfaceNo directly.
        utils.mOriginalInterfaceNo = utils.localInterfaceNo;
        if(utils.mOriginalInterfaceNo.equalsIgnoreCase("wfrm")||utils.mOriginalInterfaceNo.toLowerCase().equals("fwrm")) {
            utils.setLiftingLisenter(mLiftingLisenter);
            initTableView(rootView);
            // The lifting listener is registered before this command is sent, so any callbacks
            // utils raises afterwards find it.
            utils.sendBytesData(new Byte[]{(byte) 0x6E, (byte) 0x94, (byte) 0x00, (byte) 0x00});
        }else if( utils.mOriginalInterfaceNo.toLowerCase().equals("yfrm")){
            btnRelease = rootView.findViewById(R.id.btnRelease);
            btnHold = rootView.findViewById(R.id.btnHold);
            btnRelease.setOnClickListener(mOnClickListener);
            btnHold.setOnClickListener(mOnClickListener);
            // Release starts highlighted. setReleaseHold is not called here, so the button labels
            // keep their layout values until the first release or hold tap.
            btnRelease.setBackgroundResource(R.drawable.rec_press_release_p);

            btnM1 = rootView.findViewById(R.id.btnM1);
            btnM2 = rootView.findViewById(R.id.btnM2);
            btnM1Long = rootView.findViewById(R.id.btnM1Long);
            btnM2Long = rootView.findViewById(R.id.btnM2Long);
            btnFlat =rootView.findViewById(R.id.btnFlat);

        }else if(utils.mOriginalInterfaceNo.equalsIgnoreCase("ygrm")||utils.mOriginalInterfaceNo.equalsIgnoreCase("brrm")){
            btnRelease = rootView.findViewById(R.id.btnRelease);
            btnHold = rootView.findViewById(R.id.btnHold);
            btnRelease.setOnClickListener(mOnClickListener);
            btnHold.setOnClickListener(mOnClickListener);
            btnRelease.setBackgroundResource(R.drawable.rec_press_release_p);
            btnM1 = rootView.findViewById(R.id.btnM1);
            btnM2 = rootView.findViewById(R.id.btnM2);
            btnM1Long = rootView.findViewById(R.id.btnM1Long);
            btnM2Long = rootView.findViewById(R.id.btnM2Long);
            btnFlat = rootView.findViewById(R.id.btnFlat);
            btnTv = rootView.findViewById(R.id.btnTv);
            btnTvLong = rootView.findViewById(R.id.btnTvLong);
            btnZg = rootView.findViewById(R.id.btnZg);
            btnZgLong = rootView.findViewById(R.id.btnZgLong);
            btnSnore = rootView.findViewById(R.id.btnSnore);
            btnSnoreLong = rootView.findViewById(R.id.btnSnoreLong);
        }else if(utils.mOriginalInterfaceNo.equalsIgnoreCase("aprm")) {
            btnRelease = rootView.findViewById(R.id.btnRelease);
            btnHold = rootView.findViewById(R.id.btnHold);
            btnRelease.setOnClickListener(mOnClickListener);
            btnHold.setOnClickListener(mOnClickListener);
            btnRelease.setBackgroundResource(R.drawable.rec_press_release_p);
        }else if(utils.mOriginalInterfaceNo.equalsIgnoreCase("aqrm")) {
            btnRelease = rootView.findViewById(R.id.btnRelease);
            btnHold = rootView.findViewById(R.id.btnHold);
            btnRelease.setOnClickListener(mOnClickListener);
            btnHold.setOnClickListener(mOnClickListener);
        }else if (utils.mOriginalInterfaceNo.equalsIgnoreCase("rmcs")){
            LogUtil.e(utils.mOriginalInterfaceNo+" =界面编号啦");
            etM1Up = rootView.findViewById(R.id.etM1Up);
            etM1UpStartTime = rootView.findViewById(R.id.etM1UpStartTime);
            etM1UpPauseTime = rootView.findViewById(R.id.etM1UpPauseTime);

            etM1Down = rootView.findViewById(R.id.etM1Down);
            etM1DownStartTime =rootView.findViewById(R.id.etM1DownStartTime);
            etM1DownPauseTime = rootView.findViewById(R.id.etM1DownPauseTime);

            etM2Up = rootView.findViewById(R.id.etM2Up);
            etM2UpStartTime = rootView.findViewById(R.id.etM2UpStartTime);
            etM2UpPauseTime= rootView.findViewById(R.id.etM2UpPauseTime);

            etM2Down = rootView.findViewById(R.id.etM2Down);
            etM2DownStartTime =rootView.findViewById(R.id.etM2DownStartTime);
            etM2DownPauseTime = rootView.findViewById(R.id.etM2DownPauseTime);

            etM12Up = rootView.findViewById(R.id.etM12Up);
            etM12UpStartTime = rootView.findViewById(R.id.etM12UpStartTime);
            etM12UpPauseTime= rootView.findViewById(R.id.etM12UpPauseTime);

            etM12Down = rootView.findViewById(R.id.etM12Down);
            etM12DownStartTime =rootView.findViewById(R.id.etM12DownStartTime);
            etM12DownPauseTime = rootView.findViewById(R.id.etM12DownPauseTime);

            etM3Up=rootView.findViewById(R.id.etM3Up);
            etM3UpStartTime = rootView.findViewById(R.id.etM3UpStartTime);
            etM3UpPauseTime= rootView.findViewById(R.id.etM3UpPauseTime);

            etM3Down = rootView.findViewById(R.id.etM3Down);
            etM3DownStartTime =rootView.findViewById(R.id.etM3DownStartTime);
            etM3DownPauseTime = rootView.findViewById(R.id.etM3DownPauseTime);

            etM4Up=rootView.findViewById(R.id.etM4Up);
            etM4UpStartTime = rootView.findViewById(R.id.etM4UpStartTime);
            etM4UpPauseTime= rootView.findViewById(R.id.etM4UpPauseTime);

            etM4Down = rootView.findViewById(R.id.etM4Down);
            etM4DownStartTime =rootView.findViewById(R.id.etM4DownStartTime);
            etM4DownPauseTime = rootView.findViewById(R.id.etM4DownPauseTime);

            etM34Up=rootView.findViewById(R.id.etM34Up);
            etM34UpStartTime = rootView.findViewById(R.id.etM34UpStartTime);
            etM34UpPauseTime= rootView.findViewById(R.id.etM34UpPauseTime);

            etM34Down = rootView.findViewById(R.id.etM34Down);
            etM34DownStartTime =rootView.findViewById(R.id.etM34DownStartTime);
            etM34DownPauseTime = rootView.findViewById(R.id.etM34DownPauseTime);

            etTotalPauseTime = rootView.findViewById(R.id.etTotalPauseTime);
            etTotalStartCount = rootView.findViewById(R.id.etTotalStartTime);

            rgMotor1 = rootView.findViewById(R.id.rgMotor1);
            rgMotor2 = rootView.findViewById(R.id.rgMotor2);
            rgMotor3 = rootView.findViewById(R.id.rgMotor3);
            rgMotor4 = rootView.findViewById(R.id.rgMotor4);

            rgTxType = rootView.findViewById(R.id.rgTxType);
            rgCode = rootView.findViewById(R.id.rgCode);
            rgId = rootView.findViewById(R.id.rgId);

            btnSend = rootView.findViewById(R.id.btnSend);

            btnSend.setOnClickListener(this);
            // The order of this list only affects which field gets focus when validation fails.
            // sendData reads the fields in its own block order.
            motorList.add(etM1Up);
            motorList.add(etM1Down);
            motorList.add(etM2Up);
            motorList.add(etM2Down);
            motorList.add(etM12Up);
            motorList.add(etM12Down);
            motorList.add(etM3Up);
            motorList.add(etM3Down);
            motorList.add(etM4Up);
            motorList.add(etM4Down);
            motorList.add(etM34Up);
            motorList.add(etM34Down);

            valueList.add(etM1UpStartTime);
            valueList.add(etM1UpPauseTime);
            valueList.add(etM1DownStartTime);
            valueList.add(etM1DownPauseTime);
            valueList.add(etM2UpStartTime);
            valueList.add(etM2UpPauseTime);
            valueList.add(etM2DownStartTime);
            valueList.add(etM2DownPauseTime);
            valueList.add(etM12UpStartTime);
            valueList.add(etM12UpPauseTime);
            valueList.add(etM12DownStartTime);
            valueList.add(etM12DownPauseTime);
            valueList.add(etM3UpStartTime);
            valueList.add(etM3UpPauseTime);
            valueList.add(etM3DownStartTime);
            valueList.add(etM3DownPauseTime);
            valueList.add(etM4UpStartTime);
            valueList.add(etM4UpPauseTime);
            valueList.add(etM4DownStartTime);
            valueList.add(etM4DownPauseTime);
            valueList.add(etM34UpStartTime);
            valueList.add(etM34UpPauseTime);
            valueList.add(etM34DownStartTime);
            valueList.add(etM34DownPauseTime);
            valueList.add(etTotalPauseTime);
            valueList.add(etTotalStartCount);


        }
    }

    /**
     * Shows a modal message with a single confirm button that only dismisses it.
     */
    public void showMessage(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg).setPositiveButton(R.string.f_confirm, (dialog, which) -> {
            dialog.dismiss();
        }).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tvMode1:
                utils.curMode = mode1;
                tvMode1.setBackgroundResource(R.drawable.shape_border_blue2);
                tvMode2.setBackground(null);
                tvMode3.setBackground(null);
                break;
            case R.id.tvMode2:
                utils.curMode = mode2;
                tvMode1.setBackground(null);
                tvMode2.setBackgroundResource(R.drawable.shape_border_blue2);
                tvMode3.setBackground(null);
                break;
            case R.id.tvMode3:
                utils.curMode = mode3;
                tvMode1.setBackground(null);
                tvMode2.setBackground(null);
                tvMode3.setBackgroundResource(R.drawable.shape_border_blue2);
                break;
            case R.id.btnSend:
                // Holds "1" to "12". Each valid order field removes its own text, so any number
                // left over proves a repeat. If two fields both hold "3", "3" is removed only once
                // and another number stays in the list.
                List<String> unusedOrders = new ArrayList<>();
                unusedOrders.add("1");
                unusedOrders.add("2");
                unusedOrders.add("3");
                unusedOrders.add("4");
                unusedOrders.add("5");
                unusedOrders.add("6");
                unusedOrders.add("7");
                unusedOrders.add("8");
                unusedOrders.add("9");
                unusedOrders.add("10");
                unusedOrders.add("11");
                unusedOrders.add("12");
                for(EditText editText:motorList){
                    String text =  editText.getText().toString();
                    if(TextUtils.isEmpty(text)){
                        editText.requestFocus();
                        showMessage("马达顺序不能为空");
                        return;
                    }
                    // Entries are removed by their typed text, so a padded entry such as "03"
                    // passes this range check but removes nothing, and the form ends with the
                    // duplicate message.
                    int order = Integer.parseInt(text);
                    if(order<1||order>12){
                        editText.requestFocus();
                        showMessage("马达编号必须在1到12之间");
                        return;
                    }
                    LogUtil.e(text);
                    unusedOrders.remove(text);
                }
                if(unusedOrders.size()>0){
                    showMessage("马达顺序不能重复");
                    return;
                }

                // Same leftover check for the four motor-role radio groups. Each must pick a
                // different one of the four roles, and a group with nothing checked also leaves a
                // number behind.
                List<String> unusedRoles =  new ArrayList<>();
                unusedRoles.add("1");
                unusedRoles.add("2");
                unusedRoles.add("3");
                unusedRoles.add("4");
                switch (rgMotor1.getCheckedRadioButtonId()){
                    case R.id.rbMotor1_1:
                        unusedRoles.remove("1");
                        break;
                    case R.id.rbMotor1_2:
                        unusedRoles.remove("2");
                        break;
                    case R.id.rbMotor1_3:
                        unusedRoles.remove("3");
                        break;
                    case R.id.rbMotor1_4:
                        unusedRoles.remove("4");
                        break;
                }

                switch (rgMotor2.getCheckedRadioButtonId()){
                    case R.id.rbMotor2_1:
                        unusedRoles.remove("1");
                        break;
                    case R.id.rbMotor2_2:
                        unusedRoles.remove("2");
                        break;
                    case R.id.rbMotor2_3:
                        unusedRoles.remove("3");
                        break;
                    case R.id.rbMotor2_4:
                        unusedRoles.remove("4");
                        break;
                }

                switch (rgMotor3.getCheckedRadioButtonId()){
                    case R.id.rbMotor3_1:
                        unusedRoles.remove("1");
                        break;
                    case R.id.rbMotor3_2:
                        unusedRoles.remove("2");
                        break;
                    case R.id.rbMotor3_3:
                        unusedRoles.remove("3");
                        break;
                    case R.id.rbMotor3_4:
                        unusedRoles.remove("4");
                        break;
                }

                switch (rgMotor4.getCheckedRadioButtonId()){
                    case R.id.rbMotor4_1:
                        unusedRoles.remove("1");
                        break;
                    case R.id.rbMotor4_2:
                        unusedRoles.remove("2");
                        break;
                    case R.id.rbMotor4_3:
                        unusedRoles.remove("3");
                        break;
                    case R.id.rbMotor4_4:
                        unusedRoles.remove("4");
                        break;
                }
                if(unusedRoles.size()>0){
                    showMessage("选择马达时,头部,脚部,外拖一,外拖二不能重复");
                    return;
                }

                // Blank timing fields become "0" so that getHigh and getLow can parse them.
                for(EditText editText:valueList){
                    if(TextUtils.isEmpty(editText.getText().toString())){
                        editText.setText("0");
                    }
                }

                sendData();

                break;
        }
    }

    private List<EditText> motorList = new ArrayList<>();
    private List<EditText> valueList  = new ArrayList<>();
    /**
     * Builds one hex string: the 5A A5 header, then twelve blocks each made of a marker from A0 to
     * AB, a motor byte and two-byte start and pause times, then the total pause and count,
     * transmit type, code, four ID bytes, four motor roles and the trailer 88. With every radio
     * group checked the string is 89 bytes, or 178 hex characters. Upper-case literals are mixed
     * with the lower-case digits produced by String.format.
     */
    private void sendData() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.setLength(0);
        stringBuffer.append("5A");
        stringBuffer.append("A5");
        stringBuffer.append("A0");
        // Blocks follow the order M1, M2, M3, M4, M12, M34, with up before down in each. This
        // differs from the order used in motorList.
        stringBuffer.append(getMotor(etM1Up));
        stringBuffer.append(getHigh(etM1UpStartTime));
        stringBuffer.append(getLow(etM1UpStartTime));
        stringBuffer.append(getHigh(etM1UpPauseTime));
        stringBuffer.append(getLow(etM1UpPauseTime));
        stringBuffer.append("A1");
        stringBuffer.append(getMotor(etM1Down));
        stringBuffer.append(getHigh(etM1DownStartTime));
        stringBuffer.append(getLow(etM1DownStartTime));
        stringBuffer.append(getHigh(etM1DownPauseTime));
        stringBuffer.append(getLow(etM1DownPauseTime));
        stringBuffer.append("A2");
        stringBuffer.append(getMotor(etM2Up));
        stringBuffer.append(getHigh(etM2UpStartTime));
        stringBuffer.append(getLow(etM2UpStartTime));
        stringBuffer.append(getHigh(etM2UpPauseTime));
        stringBuffer.append(getLow(etM2UpPauseTime));
        stringBuffer.append("A3");
        stringBuffer.append(getMotor(etM2Down));
        stringBuffer.append(getHigh(etM2DownStartTime));
        stringBuffer.append(getLow(etM2DownStartTime));
        stringBuffer.append(getHigh(etM2DownPauseTime));
        stringBuffer.append(getLow(etM2DownPauseTime));
        stringBuffer.append("A4");
        stringBuffer.append(getMotor(etM3Up));
        stringBuffer.append(getHigh(etM3UpStartTime));
        stringBuffer.append(getLow(etM3UpStartTime));
        stringBuffer.append(getHigh(etM3UpPauseTime));
        stringBuffer.append(getLow(etM3UpPauseTime));
        stringBuffer.append("A5");
        stringBuffer.append(getMotor(etM3Down));
        stringBuffer.append(getHigh(etM3DownStartTime));
        stringBuffer.append(getLow(etM3DownStartTime));
        stringBuffer.append(getHigh(etM3DownPauseTime));
        stringBuffer.append(getLow(etM3DownPauseTime));
        stringBuffer.append("A6");
        stringBuffer.append(getMotor(etM4Up));
        stringBuffer.append(getHigh(etM4UpStartTime));
        stringBuffer.append(getLow(etM4UpStartTime));
        stringBuffer.append(getHigh(etM4UpPauseTime));
        stringBuffer.append(getLow(etM4UpPauseTime));
        stringBuffer.append("A7");
        stringBuffer.append(getMotor(etM4Down));
        stringBuffer.append(getHigh(etM4DownStartTime));
        stringBuffer.append(getLow(etM4DownStartTime));
        stringBuffer.append(getHigh(etM4DownPauseTime));
        stringBuffer.append(getLow(etM4DownPauseTime));
        stringBuffer.append("A8");
        stringBuffer.append(getMotor(etM12Up));
        stringBuffer.append(getHigh(etM12UpStartTime));
        stringBuffer.append(getLow(etM12UpStartTime));
        stringBuffer.append(getHigh(etM12UpPauseTime));
        stringBuffer.append(getLow(etM12UpPauseTime));
        stringBuffer.append("A9");
        stringBuffer.append(getMotor(etM12Down));
        stringBuffer.append(getHigh(etM12DownStartTime));
        stringBuffer.append(getLow(etM12DownStartTime));
        stringBuffer.append(getHigh(etM12DownPauseTime));
        stringBuffer.append(getLow(etM12DownPauseTime));
        stringBuffer.append("AA");
        stringBuffer.append(getMotor(etM34Up));
        stringBuffer.append(getHigh(etM34UpStartTime));
        stringBuffer.append(getLow(etM34UpStartTime));
        stringBuffer.append(getHigh(etM34UpPauseTime));
        stringBuffer.append(getLow(etM34UpPauseTime));
        stringBuffer.append("AB");
        stringBuffer.append(getMotor(etM34Down));
        stringBuffer.append(getHigh(etM34DownStartTime));
        stringBuffer.append(getLow(etM34DownStartTime));
        stringBuffer.append(getHigh(etM34DownPauseTime));
        stringBuffer.append(getLow(etM34DownPauseTime));
        // The totals carry no marker byte.
        stringBuffer.append(getHigh(etTotalPauseTime));
        stringBuffer.append(getLow(etTotalPauseTime));
        stringBuffer.append(getHigh(etTotalStartCount));
        stringBuffer.append(getLow(etTotalStartCount));
        // TX_TYPE（发送类型）：RF 为 01，BLE 为 03
        switch (rgTxType.getCheckedRadioButtonId()){
            case R.id.rbBle:
                stringBuffer.append("03");
                break;
            case R.id.rbRf:
                stringBuffer.append("01");
                break;
        }

        // As with the transmit type, an unchecked group appends nothing and the packet gets
        // shorter.
        switch (rgCode.getCheckedRadioButtonId()){
            case R.id.rbNewCode:
                stringBuffer.append("01");
                break;
            case R.id.rbOldCode:
                stringBuffer.append("02");
                break;
        }

        // ID：两组相同的两字节地址
        switch (rgId.getCheckedRadioButtonId()){
            case R.id.rbId1:
                stringBuffer.append("B2");
                stringBuffer.append("D6");
                stringBuffer.append("B2");
                stringBuffer.append("D6");
                break;
            case R.id.rbId2:
                stringBuffer.append("B2");
                stringBuffer.append("D4");
                stringBuffer.append("B2");
                stringBuffer.append("D4");
                break;
            case R.id.rbId3:
                stringBuffer.append("B2");
                stringBuffer.append("D2");
                stringBuffer.append("B2");
                stringBuffer.append("D2");
                break;
            case R.id.rbId4:
                stringBuffer.append("B2");
                stringBuffer.append("CD");
                stringBuffer.append("B2");
                stringBuffer.append("CD");
                break;
            case R.id.rbId5:
                stringBuffer.append("B2");
                stringBuffer.append("C9");
                stringBuffer.append("B2");
                stringBuffer.append("C9");
                break;
            case R.id.rbId6:
                stringBuffer.append("B2");
                stringBuffer.append("B6");
                stringBuffer.append("B2");
                stringBuffer.append("B6");
                break;
            case R.id.rbId7:
                stringBuffer.append("B2");
                stringBuffer.append("B4");
                stringBuffer.append("B2");
                stringBuffer.append("B4");
                break;
            case R.id.rbId8:
                stringBuffer.append("B2");
                stringBuffer.append("96");
                stringBuffer.append("B2");
                stringBuffer.append("96");
                break;
            case R.id.rbId9:
                stringBuffer.append("B2");
                stringBuffer.append("94");
                stringBuffer.append("B2");
                stringBuffer.append("94");
                break;
        }


        /*MOTOR配置
         * 头部   脚部   外拖一    外拖二
         * 01    02    03       04*/
        switch (rgMotor1.getCheckedRadioButtonId()){
            case R.id.rbMotor1_1:
                stringBuffer.append("01");
                break;
            case R.id.rbMotor1_2:
                stringBuffer.append("02");
                break;
            case R.id.rbMotor1_3:
                stringBuffer.append("03");
                break;
            case R.id.rbMotor1_4:
                stringBuffer.append("04");
                break;
        }

        switch (rgMotor2.getCheckedRadioButtonId()){
            case R.id.rbMotor2_1:
                stringBuffer.append("01");
                break;
            case R.id.rbMotor2_2:
                stringBuffer.append("02");
                break;
            case R.id.rbMotor2_3:
                stringBuffer.append("03");
                break;
            case R.id.rbMotor2_4:
                stringBuffer.append("04");
                break;
        }

        switch (rgMotor3.getCheckedRadioButtonId()){
            case R.id.rbMotor3_1:
                stringBuffer.append("01");
                break;
            case R.id.rbMotor3_2:
                stringBuffer.append("02");
                break;
            case R.id.rbMotor3_3:
                stringBuffer.append("03");
                break;
            case R.id.rbMotor3_4:
                stringBuffer.append("04");
                break;
        }

        switch (rgMotor4.getCheckedRadioButtonId()){
            case R.id.rbMotor4_1:
                stringBuffer.append("01");
                break;
            case R.id.rbMotor4_2:
                stringBuffer.append("02");
                break;
            case R.id.rbMotor4_3:
                stringBuffer.append("03");
                break;
            case R.id.rbMotor4_4:
                stringBuffer.append("04");
                break;
        }

        stringBuffer.append("88");

        // 分包发送
        utils.splitPacketSend(stringBuffer.toString());

        // The success message appears as soon as splitPacketSend returns.
        showMessage("发送成功");

    }

    /**
     * Two lower-case hex digits, so 12 becomes "0c". Validation keeps the order values between 1
     * and 12.
     */
    private String getMotor(EditText editText){
        return String.format("%02x" ,Integer.parseInt(editText.getText().toString().trim()));
    }

    /**
     * Pads to at least four hex digits and keeps the last two. 300 formats as "012c", giving "2c"
     * here and "01" from getHigh. The split is byte-accurate only for values from 0 to 65535.
     */
    private String getLow(EditText editText){
        return  String.format("%04x" ,Integer.parseInt(editText.getText().toString().trim())).substring(2,4);
    }

    private String getHigh(EditText editText){
        return   String.format("%04x" ,Integer.parseInt(editText.getText().toString().trim())).substring(0,2);
    }



    /**
     * Recursive walk over the whole tree. Every ViewGroup with at least one child loses its
     * background. Leaf views are set up by type: RichButtons get this fragment as touch listener
     * plus head/foot and alarm handling, tagged TextViews become the lift readout or resized
     * massage labels, and tagged SignSeekBars become the fan timers.
     */
    private void traverseView(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (i == 0) {
                    view.setBackground(null);
                }
                traverseView(((ViewGroup) view).getChildAt(i));
            }
        } else {
            if (view instanceof RichButton) {
                view.setOnTouchListener(this);
                if (view.getTag() != null) {
                    if (view.getTag().toString().equals(context.getString(R.string.tag_head))) {
                        // View.findViewById also matches the view itself, so btn_head is set only
                        // when this button's id is btn_head and is null otherwise.
                        btn_head = view.findViewById(R.id.btn_head);
                        btn_head.setBackgroundResource(R.drawable.rec_head_press);
                        // Head is the default side, so it starts highlighted and isHead starts as
                        // true.
                        isHead = true;
                    } else if (view.getTag().toString().equals(context.getString(R.string.tag_foot))) {
                        btn_foot = view.findViewById(R.id.btn_foot);
                    }
                }
                if (((RichButton) view).getAlarmClock() != null) {
                    if (((RichButton) view).getAlarmClock() != null) {
                        // Alarm commands are appended to the shared utils list every time the walk
                        // runs.
                        utils.alarmCommandList.add(((RichButton) view).getAlarmClock());
                    }
                }
            } else if (view instanceof TextView) {
                if (view.getTag() != null) {
                    // A TextView tagged "LIFT" becomes the height readout and registers the
                    // lifting listener, even in layouts outside the wfrm and fwrm branch.
                    if (view.getTag().equals("LIFT")) {
                        mTvValue = (TextView) view;
                        utils.setLiftingLisenter(mLiftingLisenter);
                    } else   if (view.getTag().equals(AppJava.getContext().getString(R.string.f_massage)) && ScreenUtils.getDeviceMeasure(AppJava.getContext()) >= 10.0) {
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        layoutParams.width = ScreenUtils.dp2px(AppJava.getContext(), 130);
                        view.setLayoutParams(layoutParams);
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.dp2px(AppJava.getContext(), 14));
                    }
                }
            } else if (view instanceof SignSeekBar) {
                String tag = (String) view.getTag();
                // Fan timer bars restore their last position from the FAN_HOUR store, using key
                // TIME for tag "0235" and TIME2 for tag "0236", or 0 when nothing is saved. The
                // range is 0 to 5 in three sections.
                if (tag != null && tag.equals("0235")) {
                    SignSeekBar seekBar = (SignSeekBar) view;
                    String spTime = Utils.readStringFromLocate("FAN_HOUR", null, "TIME");
                    float savedTime = 0;
                    if (!TextUtils.isEmpty(spTime)) {
                        savedTime = Float.parseFloat(spTime);
                    }
                    seekBar.getConfigBuilder().min(0).max(5).progress(savedTime).sectionCount(3).
                            sectionTextSize(12).autoAdjustSectionMark().sectionTextPosition(2).build();
                    seekBar.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
                        @Override
                        public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                        }

                        @Override
                        public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {
                        }

                        @Override
                        public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                            // Progress values 0, 2, 3 and 5 are replaced by codes parsed from
                            // string resources. Any other value is sent as it is, in the last byte
                            // of the 0x01 command.
                            switch (progress) {
                                case 0:
                                    progress = Utils.hexToInt(getString(R.string.com_msg_off3));
                                    break;
                                case 2:
                                    progress = Utils.hexToInt(getString(R.string.com_msg_10min));
                                    break;
                                case 3:
                                    progress = Utils.hexToInt(getString(R.string.com_msg_20min));
                                    break;
                                case 5:
                                    progress = Utils.hexToInt(getString(R.string.com_msg_30min));
                                    break;
                            }
                            utils.sendBytesData(new Byte[]{(byte) 0x6E, (byte) 0x01, (byte) 0x00, (byte) progress});
                            Map<String, String> values = new HashMap<>();
                            // Saves the float progress so that the next walk restores the same
                            // position.
                            values.put("TIME", "" + progressFloat);
                            Utils.saveStringToLoate("FAN_HOUR", values);
                        }
                    });
                } else if (tag != null && tag.equals("0236")) {
                    SignSeekBar seekBar = (SignSeekBar) view;
                    String spTime = Utils.readStringFromLocate("FAN_HOUR", null, "TIME2");
                    float savedTime = 0;
                    if (!TextUtils.isEmpty(spTime)) {
                        savedTime = Float.parseFloat(spTime);
                    }
                    seekBar.getConfigBuilder().min(0).max(5).progress(savedTime).sectionCount(3).
                            sectionTextSize(12).autoAdjustSectionMark().sectionTextPosition(2).build();
                    seekBar.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
                        @Override
                        public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                        }

                        @Override
                        public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {
                        }

                        @Override
                        public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                            // Same as the "0235" bar except that position 0 uses the
                            // msg_cancel_time code and the value is saved under TIME2.
                            switch (progress) {
                                case 0:
                                    progress = Utils.hexToInt(getString(R.string.msg_cancel_time));
                                    break;
                                case 2:
                                    progress = Utils.hexToInt(getString(R.string.com_msg_10min));
                                    break;
                                case 3:
                                    progress = Utils.hexToInt(getString(R.string.com_msg_20min));
                                    break;
                                case 5:
                                    progress = Utils.hexToInt(getString(R.string.com_msg_30min));
                                    break;
                            }
                            utils.sendBytesData(new Byte[]{(byte) 0x6E, (byte) 0x01, (byte) 0x00, (byte) progress});
                            Map<String, String> values = new HashMap<>();
                            values.put("TIME2", "" + progressFloat);
                            Utils.saveStringToLoate("FAN_HOUR", values);
                        }
                    });
                }
            }
        }
    }

    /**
     * True once the finger is outside the button's width, or more than DISTANCE_Y_CANCEL beyond
     * its top or bottom. For a 100 px tall button, y = 160 counts as released, while y = -40 does
     * not.
     */
    private boolean isBtnRelease(RichButton richButton, int x, int y) {
        if (richButton == null) {
            return false;
        }
        return (x < 0 || x > richButton.getWidth() || y < -DISTANCE_Y_CANCEL || y > richButton.getHeight() + DISTANCE_Y_CANCEL) ? true : false;
    }

    @Override
    public boolean onTouch(View btnView, MotionEvent event) {
        if (!utils.getBluetoothStatus()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((BaseActivity) context).checkBluetoothStatus();
            }
        } else if (btnView instanceof RichButton) {
            if(isRinging){
                LogUtil.e("发送了结束表示");
                return false;
            }
            if (!utils.isConnected || Utils.bleGatt == null) {
                // A press the dropped link cut off ends here as on a ringing phone, so its key
                // does not resume after the reconnect and the key slot is free.
                utils.setComMode(0);
                this.btnView = null;
                if ((utils.loadingDialog != null && utils.loadingDialog.isShow()) || utils.loadingDialog != null) {     // 说明已经开启线程在重连了
                    return false;
                }
                utils.showLoading(activity, getActivity().getString(R.string.m_reconnecting));
                // The reconnect starts on a background thread after a one-second pause, and the
                // touch itself is dropped.
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    utils.reconnection(getActivity());
                }).start();
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A non-null btnView means another button is already held, so a second
                    // button's DOWN is ignored until the first one's UP or CANCEL clears it.
                    if (this.btnView != null) return false;
                    RichButton richButton = (RichButton) btnView;
                    status = richButton.getPressStatus();
                    // -1 marks an ordinary button. Voice, alarm, fan and torch-once statuses are
                    // compared against numbers parsed from string resources.
                    if (status != -1) {
                        //语音识别
                        if (status == Integer.parseInt(context.getString(R.string.press_voice))) {
                            // With permission granted, voice starts the "menu" search and returns.
                            // Without it, the permission request is made and handling falls
                            // through to the ordinary button path below.
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                                    == PackageManager.PERMISSION_GRANTED) {
                                this.btnView = btnView;
                                ((RemoteActivity) activity).switchSearch("menu", 1);
                                return false;
                            } else {
                                // Request the permission.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        PERMISSIONS_REQUEST_RECORD_AUDIO);
                            }
                        } else if (status == Integer.parseInt(context.getString(R.string.press_alarm))) {
                            startActivity(new Intent(activity, AlarmClockActivity.class));
                            return false;
                        } else if (status == Integer.parseInt(context.getString(R.string.press_fan))) {
                            // Opens the fan dialog for whichever side the button's tag names. A
                            // button with no tag or another tag opens nothing.
                            String fanTag = (String) btnView.getTag();
                            if (fanTag != null) {
                                if (fanTag.equals(context.getString(R.string.head_fan))) {
                                    FanDialog.show(getActivity(), context.getString(R.string.head_fan));
                                } else if (fanTag.equals(context.getString(R.string.foot_fan))) {
                                    FanDialog.show(getActivity(), context.getString(R.string.foot_fan));
                                }
                            }
                            return false;
                        } else if (status == Integer.parseInt(context.getString(R.string.press_torch_once))) {
                            //发送电筒相关指令
                            isOpenTorch = !isOpenTorch;
                            utils.setTorch(isOpenTorch);
                            return false;
                        }
                    }
                    this.tag = richButton.getTag();
                    if (tag != null) {
                        // These tags name other interface numbers. Pressing such a button switches
                        // the screen through utils.setFragment and consumes the event, without
                        // sending a command.
                        if (tag.toString().equalsIgnoreCase("b8tt")
                                || tag.toString().equalsIgnoreCase("b9tt")
                                || tag.toString().equalsIgnoreCase("b8tt")
                                || tag.toString().equalsIgnoreCase("zri0")
                                || tag.toString().equalsIgnoreCase("i4rm")
                                || tag.toString().equalsIgnoreCase("i5rm")
                                || tag.toString().equalsIgnoreCase("d7rm")
                                || tag.toString().equalsIgnoreCase("zr00")
                                || tag.toString().equalsIgnoreCase("zr01")
                                || tag.toString().equalsIgnoreCase("aprm")
                        ||tag.toString().equalsIgnoreCase("aqrm")) {
                            utils.setFragment(activity, tag.toString());
                            return true;
                        } else if (tag.toString().equals(context.getString(R.string.tag_head))) {
                            tagFlag = context.getString(R.string.tag_head);
                            // Both side buttons must have been found for the highlight and isHead
                            // to change. tagFlag changes either way, and no command is sent.
                            if (btn_head != null && btn_foot != null) {
                                btn_head.setBackgroundResource(R.drawable.rec_head_press);
                                btn_foot.setBackgroundResource(R.drawable.rec_foot_normal);
                                isHead = true;
                            }
                            return true;
                        } else if (tag.toString().equals(context.getString(R.string.tag_foot))) {
                            tagFlag = context.getString(R.string.tag_foot);
                            if (btn_head != null && btn_foot != null) {
                                btn_head.setBackgroundResource(R.drawable.rec_head_normal);
                                btn_foot.setBackgroundResource(R.drawable.rec_foot_press);
                                isHead = false;
                            }
                            return true;
                        } else if (tag.toString().equals(context.getString(R.string.tag_msg_time))) {
                            tagFlag = context.getString(R.string.tag_foot);
                            // Shows the PopWindow below the pressed button, offset 80 px to the
                            // right.
                            PopWindow popWindow = new PopWindow(getActivity());
                            popWindow.showAsDropDown(btnView, 80, 0, 0);
                            return true;
                        } else {
                            // Any other tag is passed as it stands to combineData. A button with
                            // no tag gets tag_none.
                            tagFlag = tag.toString();
                        }
                    } else {
                        tagFlag = context.getString(R.string.tag_none);
                    }
                    // 处理普通按钮逻辑（有tag值的已在上面另做判断）
                    this.btnView = btnView;
                    // The long-press time comes from the button as text and must parse as an
                    // integer.
                    utils.setCountTime(Integer.parseInt(richButton.getPressLongTime()));
                    utils.combineData((Activity) context, event, richButton, richButton.getPressStatus(), tagFlag, isHead);
                    break;
                case MotionEvent.ACTION_UP:
                    // Only the button that started the press can complete it, so an UP from any
                    // other view is ignored.
                    if (this.btnView != btnView) return false;
                    if (btnView instanceof RichButton) {
                        RichButton richButton1 = (RichButton) btnView;
                        status = richButton1.getPressStatus();
                        if (status != -1) {
                            // With permission granted, releasing a voice button switches to the
                            // "wakeup" search and frees the button slot. Without permission it
                            // falls through to the ordinary UP handling.
                            if (status == Integer.parseInt(context.getString(R.string.press_voice))) {
                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    ((RemoteActivity) activity).switchSearch("wakeup", 2);
                                    this.btnView = null;
                                    return false;
                                }
                            } else if (status == Integer.parseInt(context.getString(R.string.press_torch_once))) {
                                return false;
                            }
                        }
                        this.tag = richButton1.getTag();
                        if (tag != null && tag.toString() != null) {
                            if (tag.toString().equals(context.getString(R.string.tag_head)) || tag.toString().equals(context.getString(R.string.tag_foot))) {
                                return true;
                            }
                        }
                        this.btnView = null;                                                                  // 需要将按钮置空，在继续下一次事件的监听
                        if (richButton1.getPressStatus() == Integer.valueOf(getString(R.string.press_continue))) {      // 这里是联动短按松手判断
                            // For press_continue buttons, a com mode of -1 means no UP command is
                            // sent. btnView has already been cleared, so the next press still
                            // works.
                            if (utils.getComMode() == -1) {
                                return false;
                            }
                        }
                        // Forwards the release with the same tagFlag and side that were set on
                        // DOWN.
                        utils.combineData((Activity) context, event, richButton1, richButton1.getPressStatus(), tagFlag, isHead);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Sliding outside the button plus its slack ends a linked press through
                    // changeStatus. This check does not look at btnView, so it applies to any
                    // RichButton being moved over.
                    if (isBtnRelease((RichButton) btnView, (int) event.getX(), (int) event.getY())) {
                        changeStatus();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled touch ends the press as on a ringing phone and frees the key
                    // slot.
                    if (this.btnView != btnView) return false;
                    utils.setComMode(0);
                    this.btnView = null;
                    break;
            }
        }
        return false;
    }

    /**
     * Only com mode 1 is reset to 0. Every other mode is left as it is.
     */
    private void changeStatus() {
        if (utils.getComMode() == 1) {
            utils.setComMode(0);
        }
    }


    /**
     * Handles the release and hold toggles. It moves the highlight, except for aqrm, and calls
     * setReleaseHold to switch the button behaviour: true for release and false for hold.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnHold:
                    if (!utils.mOriginalInterfaceNo.equalsIgnoreCase("aqrm")) {
                        btnRelease.setBackgroundResource(R.drawable.rec_press_release_n);
                        btnHold.setBackgroundResource(R.drawable.rec_press_hold_p);
                    }
                    setReleaseHold(false);
                    break;
                case R.id.btnRelease:
                    if (!utils.mOriginalInterfaceNo.equalsIgnoreCase("aqrm")) {
                        btnRelease.setBackgroundResource(R.drawable.rec_press_release_p);
                        btnHold.setBackgroundResource(R.drawable.rec_press_hold_n);
                    }
                    setReleaseHold(true);
                    break;
            }
        }
    };

}
