/*
 * Base for the remote fragments. It takes the context and layout at construction and keeps the
 * shared Utils and the activity. rootView is assigned before initData, so subclasses can reach
 * their views through getRootView there. As a touch listener it consumes nothing unless a subclass
 * overrides onTouch.
 */
package com.lordetor.rmcontrol.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lordetor.rmcontrol.tools.Utils;

/**
 * 遥控界面片段的基类: 构造时给出布局, onCreateView 中先 initView 再 initData
 */
public abstract class BaseFragment extends Fragment implements View.OnTouchListener {
    protected Context context;
    protected Activity activity;
    protected Utils utils;
    /** 当前按住的按钮, 子类读写 */
    protected View btnView;
    private final int layoutId;
    private View rootView;

    public BaseFragment(Context context, int layoutId) {
        this.context = context;
        // The context must be an Activity, or this cast throws.
        this.activity = (Activity) context;
        this.utils = Utils.getUtils(context);
        this.layoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = initView(layoutId);
        initData();
        return rootView;
    }

    public View initView(int layoutResId) {
        return LayoutInflater.from(context).inflate(layoutResId, null);
    }

    public void initData() {
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
