package com.jalnotix.android.activity.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalnotix.android.R;
import com.jalnotix.utils.ScopeUtils;

/**
 * E-mail page of the register and reset-password pagers: one e-mail field that the host reads and
 * checks through getEmail() and validate().
 */
public class LoginEmailRegisterFragment extends Fragment {

    private EditText mEmailEditText;

    public static LoginEmailRegisterFragment newInstance(String text) {
        LoginEmailRegisterFragment f = new LoginEmailRegisterFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mEmailEditText = (EditText) inflater.inflate(R.layout.login_email_register_fragment_layout, container, false);
        return mEmailEditText;
    }

    public String getEmail() {
        return mEmailEditText == null ? "" : mEmailEditText.getText().toString().trim();
    }

    // Toasts and returns false unless the field holds an e-mail address.
    public boolean validate() {
        if (Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches())
            return true;
        if (getActivity() != null)
            ScopeUtils.toast(getString(R.string.login_activity_reset_password_error_message_email_missing), getActivity());
        return false;
    }
}
