/*
 * Backs a language list with one radio button per row. Tapping a row's button marks that bean,
 * clears every other bean and redraws the list, so after a tap exactly one row is ticked.
 * getLangCode reads the ticked bean's code back.
 */
package com.lordetor.rmcontrol.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.bean.LangBean;

import java.util.List;

/**
 * Language rows with one tick; tapping a row ticks it and clears the others.
 */
public class LangAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<LangBean> mList;
    private final int mLayoutRes;

    public LangAdapter(Context context, List<LangBean> list, int layoutRes) {
        mContext = context;
        mList = list;
        mLayoutRes = layoutRes;
    }

    // The code of the ticked row, or null when none is ticked.
    public String getLangCode() {
        // Returns the first ticked row's code, so if the list starts with several ticked rows, the
        // earliest one wins.
        for (LangBean bean : mList) {
            if (bean.isChecked) {
                return bean.value;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayoutRes, parent, false);
        }
        LangBean bean = mList.get(position);
        // Text, state and listener are set again on every call because a recycled view still
        // carries the last row's values.
        RadioButton rb = convertView.findViewById(R.id.rb_lang);
        rb.setText(bean.key);
        rb.setChecked(bean.isChecked);
        rb.setOnClickListener(v -> {
            for (LangBean b : mList) {
                // Compares by identity, so two beans with equal fields are still treated as
                // different rows.
                b.isChecked = b == bean;
            }
            notifyDataSetChanged();
        });
        return convertView;
    }
}
