/*
 * Base for call screens: each subclass supplies its layout resource, and creation sets the
 * activity's call toolbar as the support action bar and makes a message handler. The handler holds
 * the fragment weakly and delivers messages only while the fragment is still added to an activity.
 */
package com.mellatix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlefen.R;

import java.lang.ref.WeakReference;

public abstract class BaseCallFragment extends Fragment {
    protected Handler handler;
    private static final String TAG = BaseCallFragment.class.getSimpleName();
    protected Toolbar toolbar;
    protected ActionBar actionBar;

    abstract int getLayoutRes();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Created on each onCreate, before the base call, so it exists once any subclass onCreate
        // returns from super.
        handler = new BaseCallFragment.FragmentHandler(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        setupToolbar();
        return view;
    }

    private void setupToolbar() {
        // The toolbar comes from the activity layout, so the host must be an AppCompatActivity
        // holding a toolbar_call view; the cast fails otherwise.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_call);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar();
    }

    // Drops messages once the fragment is no longer attached to its activity.
    static class FragmentHandler extends Handler {
        /**
         * A weak reference lets the fragment be collected while messages are still queued.
         */
        private WeakReference<Fragment> fragmentRef;

        FragmentHandler(Fragment baseCallFragment) {
            this.fragmentRef = new WeakReference<>(baseCallFragment);
        }

        @Override
        public void dispatchMessage(Message msg) {
            Fragment fragment = fragmentRef.get();
            // A collected fragment drops the message silently; a detached one drops it with a
            // debug log.
            if (fragment == null) {
                return;
            }

            if (fragment.isAdded() && fragment.getActivity() != null) {
                super.dispatchMessage(msg);
            } else {
                Log.d(TAG, "Fragment under destroying");
            }
        }
    }
}
