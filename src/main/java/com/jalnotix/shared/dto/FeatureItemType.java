/*
 * Seven constants naming kinds of feature item; FeatureItemBase stores one of them.
 */
package com.jalnotix.shared.dto;

public enum FeatureItemType {
    SCOPE, USER, TRENDING, MULTI_SCOPE, H5, NEARBY, MIXED;
}
