/*
 * Returns a Scope folder on external storage, creating it if it is missing, and builds the two
 * temporary image paths inside it. When storage is not mounted, it shows a short toast and returns
 * null.
 */
package com.jalnotix.utils;

import android.os.Environment;
import android.widget.Toast;

import com.jalnotix.android.MainApplication;

import java.io.File;

public class FileUtils {
	public static File getExternalDir() {
		File extStore = null;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(MainApplication.getContext(), "no sd",
					Toast.LENGTH_SHORT).show();
			return extStore;
		}
		extStore = Environment.getExternalStorageDirectory();
		if (extStore != null) {
			extStore = new File(Environment.getExternalStorageDirectory(),
					"Scope");
			if (extStore != null && !extStore.exists()) {
				extStore.mkdirs();
			}
		}
		return extStore;
	}

	/**
	 * When getExternalDir returns null, the File(null, name) constructor gives the bare relative
	 * path temp.jpg; getTempCropFile behaves the same way.
	 */
	public static File getTempFile() {
		File extStore = new File(getExternalDir(), "temp.jpg");
		return extStore;
	}
	
	public static File getTempCropFile() {
		File extStore = new File(getExternalDir(), "temp_crop.jpg");
		return extStore;
	}
}
