package com.jalnotix.android.activity.login;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.smssdk.SMSSDK;

import java.util.ArrayList;

/**
 * Country picker of the phone page: lists the SMS SDK's countries and hands back the chosen id as
 * "PhoneRegisterCountryIdResult".
 */
public class PhoneRegisterCountryPageActivity extends ListActivity {

    private final ArrayList<String> mIds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<String>();
        // The SDK's country ids are small numbers ("42" is China).
        for (int id = 1; id < 256; id++) {
            String[] country = SMSSDK.getCountry(String.valueOf(id));
            if (country != null) {
                mIds.add(String.valueOf(id));
                names.add(country[0] + "  +" + country[1]);
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("PhoneRegisterCountryIdResult", mIds.get(position)));
        finish();
    }
}
