/*
 * Fragment base whose onCreateView inflates the layout a subclass names through getLayoutId and
 * then runs initView. onViewCreated later calls initImmersionBar while immersionBarEnabled answers
 * true. Subclasses override these hooks, and the defaults here do nothing.
 */
package com.brimeria.hbc.main.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Fragment base: onCreateView inflates getLayoutId() and calls initView(); once the view exists
 * the status bar is set up through initImmersionBar().
 */
public class BaseImmersionFragment extends Fragment implements SimpleImmersionOwner {

    /**
     * The default 0 names no layout, so every subclass that is shown must override this with a
     * real layout id.
     */
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        // initView runs before the view is returned, so getView() still returns null while it
        // runs.
        initView();
        return view;
    }

    protected void initView() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (immersionBarEnabled()) {
            initImmersionBar();
        }
    }

    @Override
    public boolean immersionBarEnabled() {
        return true;
    }

    @Override
    public void initImmersionBar() {
    }
}
