/*
 * A title-less dialog whose three buttons share one click handler; subclasses implement confirm to
 * act on the chosen source.
 */
package com.lordetor.rmcontrol.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lordetor.rmcontrol.R;

/**
 * Asks where the device icon comes from: "camera" or "album" is passed to confirm(), then the
 * dialog closes; cancel just closes it.
 */
public abstract class CameraPhotoDialog extends Dialog implements View.OnClickListener {

    public CameraPhotoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_camera_photo);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_album).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_camera) {
            confirm("camera");
        } else if (v.getId() == R.id.btn_album) {
            confirm("album");
        }
        // Reached for all three buttons, so for camera or album confirm runs while the dialog is
        // still showing.
        dismiss();
    }

    protected abstract void confirm(String type);
}
