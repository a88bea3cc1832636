/*
 * Language choices for the UI; the Gson names equal the constant names, so JSON and toString
 * agree.
 */
package com.jalnotix.android.object;

import com.google.gson.annotations.SerializedName;

public enum ScopeLanguageType {
    @SerializedName("AUTOMATIC")
    AUTOMATIC,
    @SerializedName("ENGLISH")
    ENGLISH,
    @SerializedName("SIMPLIFIED_CHINESE")
    SIMPLIFIED_CHINESE,
    @SerializedName("TRADITIONAL_CHINESE")
    TRADITIONAL_CHINESE
}
