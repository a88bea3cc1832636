package com.jalnotix.android.activity.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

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
        if (activity instanceof LogoutFragmentListener)
            mListener = (LogoutFragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        Button logout = new Button(getActivity());
        logout.setText(getArguments() != null ? getArguments().getString("msg", "Logout") : "Logout");
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onLogoutClicked();
            }
        });
        root.addView(logout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
