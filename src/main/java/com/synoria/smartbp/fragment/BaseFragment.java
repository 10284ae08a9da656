/*
 * Base for fragments that must run inside a BaseActivity. It keeps the host as that type between
 * attach and detach, and on each pause hides the keyboard and stops any progress indicator.
 */
package com.synoria.smartbp.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.synoria.smartbp.BaseActivity;

public abstract class BaseFragment extends Fragment {

    /**
     * Null before onAttach and after onDetach, so getBaseActivity is only usable in between.
     */
    private BaseActivity baseActivity;
    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        try{
            baseActivity = (BaseActivity) activity;
        }
        catch(ClassCastException e) {
            // Rethrown with a message naming the required host type.
            throw new ClassCastException("Must be attached to BaseActivity");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        baseActivity = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Subclasses that override onPause get this cleanup only when they call super.
        getBaseActivity().hideKeyboard();
        getBaseActivity().stopProgress();
        super.onPause();
    }
}
