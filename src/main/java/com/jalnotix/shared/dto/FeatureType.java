/*
 * Four feature type constants, separate from the seven-value FeatureItemType.
 */
package com.jalnotix.shared.dto;

public enum FeatureType {
    SCOPE, USER, NEARBY, LIVESCOPE;
}
