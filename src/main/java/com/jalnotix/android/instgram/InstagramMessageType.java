/*
 * Integer codes passed to onSuccess(int) to say which step succeeded; the three values differ.
 */
package com.jalnotix.android.instgram;

/**
 * What an InstagramActivityApp success reports.
 */
public class InstagramMessageType {
    public static final int WHAT_AUTHORIZED = 1;
    public static final int WHAT_FETCH_INFO = 2;
    public static final int WHAT_LIKE_MEDIA = 3;
}
