// Stand-in for Xiaomi OAuth's XMAuthericationException.
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {
}
