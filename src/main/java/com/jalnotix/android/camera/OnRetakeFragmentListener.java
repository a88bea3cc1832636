/*
 * Callback contract for using a taken image with its id, description and destination action,
 * retaking, opening the camera roll, and receiving upload scopes; it is Serializable.
 */
package com.jalnotix.android.camera;

import com.jalnotix.shared.dto.ScopeBase;

import java.io.Serializable;
import java.util.List;

public interface OnRetakeFragmentListener extends Serializable {
    
    public void onUseClick(String imagePath, long imageId, String description, SelectUploadDestinationFragment.ActionType actionType);
    
    public void onRetakeClick(String imagePath, boolean isCameraRoll);
    
    public void onCameraRollClick(String imagePath, boolean isCameraRoll);
    
    public void onGetMyUploadScopes(List<ScopeBase> scopes);
}
