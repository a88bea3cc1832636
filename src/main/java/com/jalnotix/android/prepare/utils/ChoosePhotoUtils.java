/*
 * Holds one static method that calls FileUtils.getExternalDir() and returns nothing.
 */
package com.jalnotix.android.prepare.utils;

import com.jalnotix.utils.FileUtils;

public class ChoosePhotoUtils {

	public static void selectPicFromCamera() {
		FileUtils.getExternalDir();
	}

}
