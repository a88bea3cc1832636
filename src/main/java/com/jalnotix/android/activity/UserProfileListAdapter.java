package com.jalnotix.android.activity;

import android.widget.ArrayAdapter;

import com.jalnotix.shared.dto.User;

/**
 * The signed-in user's profile, one field a row.
 */
public class UserProfileListAdapter extends ArrayAdapter<String> {

    public UserProfileListAdapter(UserProfileActivity context, User user) {
        super(context, android.R.layout.simple_list_item_1);
        add("Id: " + user.getId());
        add("Name: " + user.getName());
        if (user.getEmail() != null)
            add("E-mail: " + user.getEmail());
        if (user.getPhone() != null)
            add("Phone: " + user.getPhone());
        if (user.getSignature() != null)
            add("Signature: " + user.getSignature());
    }
}
