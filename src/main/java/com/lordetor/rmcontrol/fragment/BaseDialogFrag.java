package com.lordetor.rmcontrol.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

/**
 * Base of LangDialog, WifiDialog, PhoneDialog and MeshDialogFragment: the argument fields a subclass
 * fills in its onCreate from "view_id", "def_value" and "result", and the cursor helper WifiDialog uses.
 */
public class BaseDialogFrag extends DialogFragment {
    protected int mViewId;
    protected String mDefValue;
    protected OnResultListner mOnResultListner;

    /**
     * The subclasses request FEATURE_NO_TITLE in onViewCreated / onActivityCreated, but this fragment
     * library puts the view into the dialog right after onCreateView; so the view is put in when the
     * dialog is created (on show), after those requests.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme()) {
            private View mContent;

            @Override
            public void setContentView(@NonNull View view) {
                mContent = view;
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                if (mContent != null) {
                    super.setContentView(mContent);
                }
            }
        };
    }

    // Puts the cursor after the text (WifiDialog, after filling or re-typing a field).
    protected void textInEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    // The "result" argument; it is Serializable so it can travel in the arguments bundle.
    public interface OnResultListner extends Serializable {
    }
}
