/*
 * Lets the user set a timer step (0 to 6) and a volume percentage for one of two fans, chosen by
 * the title string passed to show(). bindEvents loads the last saved pair for that fan from local
 * storage into the two sliders. getProgressOnFinally copies each slider's settled value back into
 * mTime and mVolume. The confirm button runs saveValue, which stores the pair and sends one
 * four-byte frame for the time and one for the volume; cancel closes without storing, so slider
 * moves live only in the fragment fields.
 */
package com.lordetor.rmcontrol.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.tools.Utils;

public class FanDialog extends DialogFragment implements View.OnClickListener, SignSeekBar.OnProgressChangedListener {
    private static final String TAG = "colin";

    /**
     * Key under which show() puts the title into the arguments; onCreate reads it back, and
     * because fragment arguments survive recreation, the title does too.
     */
    private static final String BUNDLE_TITLE = "title";

    private TextView tvTitle;//标题
    private SignSeekBar signSeekBarTime;//进度条
    private SignSeekBar signSeekBarVolume;
    private Button btnConfirm;
    private Button btnCancel;
    private String mTitle;
    /**
     * Group and key names passed to Utils.readValueFromLocate and saveValueFromLocate; the group
     * chosen from the title keeps head and foot settings apart.
     */
    private static final String HEAD_FAN = "HEAD_FAN";
    private static final String FOOT_FAN = "FOOT_FAN";
    private static final String TIME = "TIME";
    private static final String VOLUME = "VOLUME";
    /**
     * Current slider values, mTime from 0 to 6 and mVolume from 0 to 100; both are set on load and
     * by getProgressOnFinally, and read by saveValue.
     */
    private int mTime;
    private int mVolume;
    private Utils utils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 keeps the default dialog theme but drops the title bar,
        // since the layout shows its own title in tvTitle.
        setStyle(STYLE_NO_TITLE, 0);
        Bundle arg = getArguments();
        if (arg != null) {
            mTitle = arg.getString(BUNDLE_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fan, container, false);
        bindEvents(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The window is stripped of its background so only the layout's own frame shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void bindEvents(View view) {
        utils = Utils.getUtils(getActivity());
        // The title decides which fan's stored values are loaded; a title matching neither string
        // leaves both values at 0. Values are stored as strings with default "0"; a non-numeric
        // stored value makes parseInt throw NumberFormatException.
        if (mTitle.equals(getString(R.string.head_fan))) {
            mTime = Integer.parseInt(Utils.readValueFromLocate(HEAD_FAN, TIME, "0"));
            mVolume = Integer.parseInt(Utils.readValueFromLocate(HEAD_FAN, VOLUME, "0"));
        } else if (mTitle.equals(getString(R.string.foot_fan))) {
            mTime = Integer.parseInt(Utils.readValueFromLocate(FOOT_FAN, TIME, "0"));
            mVolume = Integer.parseInt(Utils.readValueFromLocate(FOOT_FAN, VOLUME, "0"));
        }

        tvTitle = view.findViewById(R.id.tvTitle);
        if (mTitle != null) {
            tvTitle.setText(mTitle);
        }

        signSeekBarTime = view.findViewById(R.id.sign_seek_bar_time);
        //获取进度条相关参数配置类
        signSeekBarTime.getConfigBuilder()
                .min(0.0f)
                .max(6.0f)
                .progress(mTime)
                .sectionCount(6)
                .thumbColor(ContextCompat.getColor(getContext(), R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(getContext(), R.color.sign_seek_bar_text))
                .sectionTextSize(10)
                .sectionTextPosition(2)
                .autoAdjustSectionMark()

                .setUnit(getContext().getString(R.string.f_unit_hour))
                .build();

        signSeekBarTime.setOnProgressChangedListener(this);

        signSeekBarVolume = view.findViewById(R.id.sign_seek_bar_volume);
        //获取进度条相关参数配置类
        signSeekBarVolume.getConfigBuilder()
                .min(0)
                .max(100)
                .progress(mVolume)
                .sectionCount(5)
                .thumbColor(ContextCompat.getColor(getActivity(), R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(getActivity(), R.color.sign_seek_bar_text))
                .sectionTextSize(10)
                .sectionTextPosition(2)
                .autoAdjustSectionMark()

                .setUnit("%")
                .build();

        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        signSeekBarVolume.setOnProgressChangedListener(this);
    }

    @Override
    public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {

    }

    /**
     * Receives a slider's settled value; comparing references tells which of the two sliders it
     * came from, and only that field is overwritten.
     */
    @Override
    public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
        if (signSeekBar == signSeekBarTime) {
            mTime = progress;
        } else if (signSeekBar == signSeekBarVolume) {
            mVolume = progress;
        }
    }

    @Override
    public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm://保存该页面数据
                saveValue();
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    private void saveValue() {
        //保存数据，并发送给硬件

        byte time, volume;
        // Maps time step n to code 0xD0 + n, so 3 gives 0xD3; any value outside 0 to 6 leaves time
        // at 0.
        switch (mTime) {
            case 0:
                time = (byte) 0xD0;
                break;
            case 1:
                time = (byte) 0xD1;
                break;
            case 2:
                time = (byte) 0xD2;
                break;
            case 3:
                time = (byte) 0xD3;
                break;
            case 4:
                time = (byte) 0xD4;
                break;
            case 5:
                time = (byte) 0xD5;
                break;
            case 6:
                time = (byte) 0xD6;
                break;
            default:
                time = 0;
                break;
        }

        // Volume must match exactly, so 60 gives 0xDA; a value such as 30 matches no case and 0 is
        // sent.
        switch (mVolume) {
            case 0:
                volume = (byte) 0xD7;
                break;
            case 20:
                volume = (byte) 0xD8;
                break;
            case 40:
                volume = (byte) 0xD9;
                break;
            case 60:
                volume = (byte) 0xDA;
                break;
            case 80:
                volume = (byte) 0xDB;
                break;
            case 100:
                volume = (byte) 0xDC;
                break;
            default:
                volume = 0;
                break;
        }

        // Only a known title stores and sends; otherwise confirm just closes. The head fan frame
        // carries the code in the third byte with 0 after it, while the foot fan frame carries 1
        // there and the code in the fourth byte. The threadSleep call separates the time frame
        // from the volume frame.
        if (mTitle.equals(getString(R.string.head_fan))) {
            Utils.saveValueFromLocate(HEAD_FAN, TIME, mTime + "");
            Utils.saveValueFromLocate(HEAD_FAN, VOLUME, mVolume + "");
            Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 1, time, (byte) 0});
            utils.threadSleep(300);
            Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 1, volume, (byte) 0});
        } else if (mTitle.equals(getString(R.string.foot_fan))) {
            Utils.saveValueFromLocate(FOOT_FAN, TIME, mTime + "");
            Utils.saveValueFromLocate(FOOT_FAN, VOLUME, mVolume + "");
            Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 1, (byte) 1, time});
            utils.threadSleep(300);
            Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 1, (byte) 1, volume});
        }
    }

    /**
     * The title both labels the dialog and selects head or foot storage, so callers pass the
     * head_fan or foot_fan string to get loading and saving.
     */
    public static void show(FragmentActivity activity, String title) {

        Bundle arg = new Bundle();
        arg.putString(BUNDLE_TITLE, title);

        FanDialog dialogFrag = new FanDialog();
        dialogFrag.setArguments(arg);

        dialogFrag.show(activity.getSupportFragmentManager(), "FanDialog");
    }

}
