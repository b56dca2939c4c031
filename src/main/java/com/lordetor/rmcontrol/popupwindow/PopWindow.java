/*
 * Inflates the timer layout into a focusable, wrap-content popup and gives every direct child of
 * its root one shared click listener. That listener sends the child's command and then closes the
 * popup.
 */
package com.lordetor.rmcontrol.popupwindow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.Utils;

/**
 * 按摩定时弹窗: 每个选项的 tag 是定时指令 (com_msg_*), 点击即发送并关闭
 */
public class PopWindow extends PopupWindow {

    public PopWindow(Activity activity) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_msg_time, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ViewGroup content = (ViewGroup) getContentView();
        View.OnClickListener listener = v -> {
            // Only the first byte of the hex tag is used, and it goes out once as a key frame,
            // since the repeat count is 0.
            Utils.getUtils(activity).sendData(0, Utils.hexStringToBytes((String) v.getTag()));
            dismiss();
        };
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setOnClickListener(listener);
        }
    }
}
