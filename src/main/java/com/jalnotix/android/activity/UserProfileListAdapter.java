/*
 * Turns a User into labelled one-line text rows. Id and name always give a row; e-mail, phone and
 * signature give one only when present.
 */
package com.jalnotix.android.activity;

import android.widget.ArrayAdapter;

import com.jalnotix.shared.dto.User;

/**
 * The signed-in user's profile, one field a row.
 */
public class UserProfileListAdapter extends ArrayAdapter<String> {

    public UserProfileListAdapter(UserProfileActivity context, User user) {
        super(context, android.R.layout.simple_list_item_1);
        add("ID: " + user.getId());
        add("名字: " + user.getName());
        // A null field gives no row, not an empty label.
        if (user.getEmail() != null)
            add("邮箱: " + user.getEmail());
        if (user.getPhone() != null)
            add("手机: " + user.getPhone());
        if (user.getSignature() != null)
            add("签名: " + user.getSignature());
    }
}
