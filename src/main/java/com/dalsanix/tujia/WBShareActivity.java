/*
 * Declares an empty subclass of the Umeng Weibo share callback activity, inheriting all behavior.
 */
package com.dalsanix.tujia;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
