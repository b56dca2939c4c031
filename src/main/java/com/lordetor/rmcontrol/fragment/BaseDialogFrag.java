package com.lordetor.rmcontrol.fragment;

import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

/**
 * Base of LangDialog and WifiDialog: the argument fields a subclass fills in its onCreate from
 * "view_id", "def_value" and "result", and the cursor helper WifiDialog uses.
 */
public class BaseDialogFrag extends DialogFragment {
    protected int mViewId;
    protected String mDefValue;
    protected OnResultListner mOnResultListner;

    // Puts the cursor after the text (WifiDialog, after filling or re-typing a field).
    protected void textInEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    // The "result" argument; it is Serializable so it can travel in the arguments bundle.
    public interface OnResultListner extends Serializable {
    }
}
