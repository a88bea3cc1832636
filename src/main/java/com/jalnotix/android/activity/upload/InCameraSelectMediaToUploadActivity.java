/*
 * Reuses the in-scope media selection activity unchanged, adding no members of its own.
 */
package com.jalnotix.android.activity.upload;

public class InCameraSelectMediaToUploadActivity extends InScopeSelectMediaToUploadActivity{

}
