/*
 * Base fragment that inflates getLayoutId in onCreateView without attaching it to the container.
 * It then calls initView and initData from onViewCreated, so both run after the root view exists.
 */
package qsbk.app.core.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base fragment: inflates getLayoutId(), then initView(), then initData().
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onCreateView; $ assumes it is set, while findViewById returns null before then.
     */
    private View mRootView;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initData();
    }

    protected <T extends View> T $(int id) {
        return mRootView.findViewById(id);
    }

    public View findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }
}
