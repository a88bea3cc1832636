// Stand-in for Xiaomi OAuth's XiaomiOAuthFuture: holds a result that is already there.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public class XiaomiOAuthFuture<V> {
    private final V mResult;

    XiaomiOAuthFuture(V result) { mResult = result; }

    public V getResult() throws OperationCanceledException, IOException, XMAuthericationException { return mResult; }
}
