/*
 * Two constants, CREATE and ADJUST, naming kinds of scope location operation.
 */
package com.jalnotix.android.activity.scope;

public enum ScopeLocationOperationType {
    CREATE, ADJUST
}
