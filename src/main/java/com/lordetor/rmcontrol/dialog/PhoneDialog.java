/*
 * Shows the stored phone number in an editable field and saves the trimmed edit when the confirm
 * text is tapped. bindEvents wires the tap and then fills the field from Utils.readPhoneNumber.
 * The boolean returned by Utils.savePhoneNumber picks a success or failure message.
 */
package com.lordetor.rmcontrol.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.fragment.BaseDialogFrag;
import com.lordetor.rmcontrol.tools.Utils;

public class PhoneDialog extends BaseDialogFrag {

    private EditText mEditText;
    private TextView mTextView;
    private String mPhoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_phone, container, false);
        bindEvents(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void bindEvents(View view) {

        mTextView = view.findViewById(R.id.tv_confirm);
        mEditText = view.findViewById(R.id.et_phone_number);

        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mPhoneNumber = mEditText.getText().toString().trim();
                // The dialog closes only on success; on failure it stays open with the typed text,
                // so the user can correct it and tap again.
                if (Utils.savePhoneNumber(mPhoneNumber)) {
                    Utils.showDialog(getActivity(), getActivity().getString(R.string.m_save_success));
                    dismiss();
                } else {
                    Utils.showDialog(getActivity(), getActivity().getString(R.string.m_save_failure));
                }
            }
        });

        // Filling runs after the listener is attached, so the field starts with whatever
        // readPhoneNumber returns.
        mPhoneNumber = Utils.readPhoneNumber();
        mEditText.setText(mPhoneNumber);

    }

    /**
     * No arguments are passed, so every instance starts from the stored number.
     */
    public static void show(FragmentActivity activity) {

        PhoneDialog dialog = new PhoneDialog();
        dialog.show(activity.getSupportFragmentManager(), "updaterVersionShowDialog");
    }

}
