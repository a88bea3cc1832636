/*
 * Shows a single hashtag field with the keyboard raised, prefilled from the optional "SearchTag"
 * argument, and reports the trimmed text to the host activity whenever the fragment stops. A
 * keyboard enter, search or done action clears focus and clicks the back icon, which asks the
 * activity to go back. onPause hides the keyboard, and onStop then delivers the text through the
 * listener captured in onAttach. The host activity must implement
 * ScopeMineCreateSetHashtagFragmentListener, or attaching throws.
 */
package com.jalnotix.android.activity.scope;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;

public class ScopeMineCreateSetHashtagFragment extends Fragment {

    public static String TAG = ScopeMineCreateSetHashtagFragment.class.getSimpleName();

    private PantoOperations pantoOperations;
    protected DisplayImageOptions mDisplayOptionsAvatar;

    private ImageView mBack;
    private AutoCompleteTextView mHashtag;

    private long mMyId;
    private Scope mScope;
    private Context mContext;

    private ScopeMineCreateSetHashtagFragmentListener mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreate(savedInstance);

        mContext = getActivity().getBaseContext();

        View v = inflater.inflate(R.layout.scope_mine_create_public_set_hashtag_fragment, container, false);

        mHashtag = (AutoCompleteTextView) v.findViewById(R.id.scope_mine_public_hashtag);
        mBack = (ImageView) v.findViewById(R.id.scope_set_hashtag_back);

        // Arguments are optional; a missing bundle or a missing "SearchTag" key leaves the field
        // empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String searchTag = bundle.getString("SearchTag");
            if (searchTag != null) {
                mHashtag.setText(searchTag);
            }
        }

        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(mHashtag, 0);
        mHashtag.requestFocus();
        // After focus moves to the field, the forced toggle opens the keyboard for it; onPause
        // closes it again.
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);

        mHashtag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mHashtag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // && binds tighter than ||, so a hardware Enter counts only on key-down, while the
                // search and done actions count on their own, even when event is null.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Submitting from the keyboard reuses the back icon's path, so the tag is
                    // delivered later by onStop and not here.
                    v.clearFocus();
                    mBack.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    /**
     * Runs every time the fragment stops, including when the host goes to the background, so the
     * listener can receive the tag more than once. An empty field sends an empty string.
     */
    @Override
        public void onStop() {
            super.onStop();
            if (mCallback != null) {
                mCallback.OnSetHashtagComplete(mHashtag.getText().toString().trim());
            }
        }

    @Override
        public void onPause() {
            super.onPause();
            // Uses the field's window token so the keyboard opened in onCreateView is closed
            // before the fragment leaves the screen.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mHashtag.getWindowToken(), 0);
        }

    @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // The cast fails at attach time and not later when onStop reports, and the
                // rethrown exception names the required interface.
                mCallback = (ScopeMineCreateSetHashtagFragmentListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement ScopeMineCreateSetHashtagFragmentListener");
            }
        }

    /**
     * Callback the host activity implements to receive the final trimmed hashtag text.
     */
    public interface ScopeMineCreateSetHashtagFragmentListener {
        public void OnSetHashtagComplete(String tag);
    }
}
