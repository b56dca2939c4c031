/*
 * Builds the main screen's pop-up menu from popup_more and wires its five entries. The window is
 * focusable, and it closes itself before opening the language dialog or before asking for fine
 * location for Wi-Fi.
 */
package com.lordetor.rmcontrol.popupwindow;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.lordetor.rmcontrol.MainActivity;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.fragment.LangDialog;
import com.lx.permission.PermissionManager;

/**
 * The main screen's menu. Version, phone and mesh go to the caller's listener; language and Wi-Fi
 * are handled here (Wi-Fi asks for location, and MainActivity's callback opens WifiDialog).
 */
public class MorePopupWindow extends PopupWindow {

    public MorePopupWindow(FragmentActivity activity, View.OnClickListener listener) {
        super(View.inflate(activity, R.layout.popup_more, null), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        // These three entries do not dismiss the window here; the listener decides what happens.
        view.findViewById(R.id.tvVersion).setOnClickListener(listener);
        view.findViewById(R.id.tvPhone).setOnClickListener(listener);
        view.findViewById(R.id.tv_mesh).setOnClickListener(listener);
        view.findViewById(R.id.tv_lang).setOnClickListener(v -> {
            dismiss();
            LangDialog.show(activity);
        });
        view.findViewById(R.id.tv_wifi).setOnClickListener(v -> {
            dismiss();
            // The callback is set before the request so that the result reaches MainActivity's
            // Wi-Fi handler; the cast requires the activity to be a MainActivity.
            PermissionManager.getInstance().setIPermissionCallback(((MainActivity) activity).mIWifiSettingCallback, 0);
            PermissionManager.getInstance().requestPermission(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        });
    }
}
