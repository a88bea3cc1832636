/*
 * Checks the shared external storage state and resolves a folder under the public DCIM directory
 * for saving files. getScopeStorageDir reads the folder name from default preferences, creates the
 * folder if needed and returns it. On failure it shows a toast through ScopeUtils and returns
 * null, so callers must handle null.
 */
package com.jalnotix.android.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.jalnotix.android.R;
import com.jalnotix.utils.ScopeUtils;

import java.io.File;

public class ScopeExternalStorage {
    
    private final String TAG = "ScopeExternalStorage";
    
    private Context mContext;
    
    public ScopeExternalStorage (Context context) {
        this.mContext = context;
    }
    
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Writable only when fully mounted; MEDIA_MOUNTED_READ_ONLY counts as readable in the
        // method below but not here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
    
    public File getScopeStorageDir() {
        
        File file = null;
        
        if (isExternalStorageWritable()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The preference holds a folder name, not a path; with none saved it falls back to
            // Scope, giving DCIM/Scope.
            String folder_name = sharedPref.getString("preference_save_location", "Scope");
            
            file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), folder_name);
            // mkdirs runs only when the folder is missing, and a false return there means it could
            // not be created, which is reported with the generic unavailable message.
            if (!file.exists() && !file.mkdirs()) {
                
                String toastMessage = mContext.getResources().getString(R.string.external_storage_unavailable);
                ScopeUtils.toast(toastMessage, mContext);
                return null;
            }
        } else {
            
            String state = Environment.getExternalStorageState();
            // Generic message kept for every state except read-only and shared, which get their
            // own strings below; the other cases only break.
            String toastMessage = mContext.getResources().getString(R.string.external_storage_unavailable);
            switch (state) {
                case Environment.MEDIA_BAD_REMOVAL: {
                    break;
                }
                case Environment.MEDIA_CHECKING: {
                    break;
                }
                case Environment.MEDIA_MOUNTED_READ_ONLY: {
                    toastMessage = mContext.getResources().getString(R.string.Environment_MEDIA_MOUNTED_READ_ONLY);
                    break;
                }
                case Environment.MEDIA_NOFS: {
                    break;
                }
                case Environment.MEDIA_REMOVED: {
                    break;
                }
                case Environment.MEDIA_SHARED: {
                    toastMessage = mContext.getResources().getString(R.string.Environment_MEDIA_SHARED);
                    break;
                }
                case Environment.MEDIA_UNKNOWN: {
                    break;
                }
                case Environment.MEDIA_UNMOUNTABLE: {
                    break;
                }
                case Environment.MEDIA_UNMOUNTED: {
                    break;
                }
            }
            
            // This branch always toasts and returns null, whatever the state.
            ScopeUtils.toast(toastMessage, mContext);
            return null;
        }
        
        return file;
    }
    
}
