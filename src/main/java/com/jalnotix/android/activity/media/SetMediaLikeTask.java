package com.jalnotix.android.activity.media;

import android.os.AsyncTask;

import com.jalnotix.android.MainApplication;
import com.jalnotix.client.PantoOperations;

/**
 * Likes the media of the given id for the signed-in user; false on any failure.
 */
public class SetMediaLikeTask extends AsyncTask<Long, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Long... params) {
        try {
            return MainApplication.getContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi().like(params[0]);
        } catch (Exception e) {
            return false;
        }
    }
}
