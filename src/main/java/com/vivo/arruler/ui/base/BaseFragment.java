/*
 * Base fragment that keeps its host both as a Context and as a BaseActivity. It inflates the
 * subclass layout in onCreateView, hands the root to initView, then runs initData once the view is
 * created. FragmentSwitcher calls detach after removing a fragment to drop the host references.
 */
package com.vivo.arruler.ui.base;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    protected Context context;
    protected View rootView;
    protected BaseActivity activity;

    protected abstract void initData(Bundle savedInstanceState);
    protected abstract void initView(View rootView);
    protected abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host activity does not extend BaseActivity.
        activity = (BaseActivity) context;
    }

    // 释放资源
    public void detach() {
        context = null;
        activity = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so layout params on the layout's root element
        // are not resolved against a container.
        rootView = View.inflate(context, getLayoutId(), null);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData(savedInstanceState);
    }
}
