/*
 * Shows a dialog that lists the languages from LangUtils.getLangMap with the current language
 * ticked, and applies the row chosen in LangAdapter when confirm is pressed. The static show
 * method creates and displays the dialog. onCreateView builds the list. onClick stores the chosen
 * language through LangUtils, closes the dialog and recreates the host activity; cancel only
 * closes the dialog.
 */
package com.lordetor.rmcontrol.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lordetor.rmcontrol.AppJava;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.LangAdapter;
import com.lordetor.rmcontrol.bean.LangBean;
import com.lordetor.rmcontrol.tools.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LangDialog extends BaseDialogFrag implements View.OnClickListener {
    private static final String TAG = "colin";

    private List<LangBean> mLangList = new ArrayList<>();
    private LangAdapter mLangAdapter;

    private ListView mListView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_lang, container, false);

        initViews(view);
        return view;
    }

    private void initViews(View view) {

        mListView = view.findViewById(R.id.listView);

        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        //获取语言数据
        String curLang = LangUtils.getLang(getContext());

        Map<String, String> langMap = LangUtils.getLangMap();
        for (Map.Entry<String, String> entry : langMap.entrySet()) {
            // An entry starts ticked when its map value equals the stored language. If no value
            // matches, no row starts ticked.
            boolean isChecked = entry.getValue().equals(curLang);
            mLangList.add(new LangBean(entry.getKey(), entry.getValue(), isChecked));
        }
        // The adapter is built with the application context from AppJava, not with this fragment's
        // context.
        mLangAdapter = new LangAdapter(AppJava.getContext(), mLangList, R.layout.item_lang);
        mListView.setAdapter(mLangAdapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing visible, with no
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The adapter reports the language code of the row that is ticked at the moment
                // confirm is pressed.
                String langCode = mLangAdapter.getLangCode();

                LangUtils.onChangeLanguage(getActivity(),langCode);
                // The language is stored before the activity is recreated, so the activity's
                // screens are rebuilt after the change.
                dismiss();

                //刷新当前Activity
                getActivity().recreate();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }


    /**
     * Stores the language first, then applies it to both the given context and the application
     * context.
     */
    private void onChangeAppLanguage(Context context, String lang) {
        //1.设置当前的语言类型
        LangUtils.setLang(context, lang);

        //2.强制性设置Application语言
        LangUtils.changeLanguage(context, lang);
        LangUtils.changeLanguage(AppJava.getContext(), lang);
    }


    /**
     * Shows a new dialog with an empty argument bundle, tagged with the class's simple name in the
     * activity's support fragment manager.
     */
    public static void show(FragmentActivity fragmentActivity) {
        Bundle bundle = new Bundle();

        LangDialog dialog = new LangDialog();
        dialog.setArguments(bundle);
        dialog.show(fragmentActivity.getSupportFragmentManager(), LangDialog.class.getSimpleName());
    }

}
