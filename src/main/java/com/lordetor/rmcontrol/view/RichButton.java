package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.lordetor.rmcontrol.R;

/**
 * 遥控按键. 指令码 (十六进制): 有 android:tag 时就是 tag; 没有 tag 时取 command 属性,
 * 格式 "码" 或 "床头码,床脚码", 各模式 (curMode 0,1,2) 之间用 ";" 分开.
 * 其他属性: pressStatus 按键方式 (press_* 的十进制值, 缺省 -1 为普通按键),
 * pressLongTime 长按时间 (毫秒), alarmClock 该键支持的闹钟指令.
 */
public class RichButton extends AppCompatButton {
    private int pressStatus = -1;
    private final String pressLongTime;
    private final String alarmClock;
    private final String command;

    public RichButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RichButton);
        setPressStatus(a.getString(R.styleable.RichButton_pressStatus));
        pressLongTime = a.getString(R.styleable.RichButton_pressLongTime);
        alarmClock = a.getString(R.styleable.RichButton_alarmClock);
        command = a.getString(R.styleable.RichButton_command);
        a.recycle();
    }

    public int getPressStatus() {
        return pressStatus;
    }

    public void setPressStatus(String pressStatus) {
        this.pressStatus = pressStatus == null ? -1 : Integer.parseInt(pressStatus);
    }

    /** 未设置时为 "0" */
    public String getPressLongTime() {
        return pressLongTime == null ? "0" : pressLongTime;
    }

    public String getAlarmClock() {
        return alarmClock;
    }

    /**
     * 按当前模式和床头/床脚取 command 里的指令码; 模式超出时用第一组, 只有一个码时床头床脚相同.
     * 没有 command 返回 null (不发送).
     */
    public String getCommand(boolean isHead, int curMode) {
        if (command == null) {
            return null;
        }
        String[] modes = command.split(";");
        String[] codes = modes[curMode < modes.length ? curMode : 0].split(",");
        return codes[isHead ? 0 : codes.length - 1];
    }
}
