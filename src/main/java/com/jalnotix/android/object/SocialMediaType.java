/*
 * Lists the social apps a picture can be shared to.
 */
package com.jalnotix.android.object;

public enum SocialMediaType {
    FACEBOOK,
    TWITTER,
    INSTAGRAM
}
