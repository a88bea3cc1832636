/*
 * A page holding one logout button. The host activity becomes the listener in onAttach only if it
 * implements LogoutFragmentListener, and onDetach clears it, so a click after detaching does
 * nothing. The optional "msg" argument from newInstance replaces the button label.
 */
package com.jalnotix.android.activity.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalnotix.android.R;

/**
 * First page of the main pager: one button that asks the host activity to log out.
 */
public class LogoutFragment extends Fragment {

    public interface LogoutFragmentListener {
        void onLogoutClicked();
    }

    private LogoutFragmentListener mListener;

    public static LogoutFragment newInstance(String text) {
        LogoutFragment f = new LogoutFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that doesn't implement the interface is accepted without error; clicks then have
        // no effect.
        if (activity instanceof LogoutFragmentListener)
            mListener = (LogoutFragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_logout, container, false);
        Button logout = (Button) root.findViewById(R.id.btn_logout);
        // Without a "msg" argument, the label from the layout stays.
        if (getArguments() != null && getArguments().getString("msg") != null)
            logout.setText(getArguments().getString("msg"));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onLogoutClicked();
            }
        });
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the old activity.
        mListener = null;
    }
}
