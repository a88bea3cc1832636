/*
 * Kinds of shared content source: a local absolute path, a local URI, or web content.
 */
package com.jalnotix.android.object;

import com.google.gson.annotations.SerializedName;

public enum ScopeShareContentType {
    @SerializedName("LOCAL_ABSOLUTE_PATH")
    LOCAL_ABSOLUTE_PATH,
    @SerializedName("LOCAL_URI")
    LOCAL_URI,
    @SerializedName("WEB")
    WEB
}
