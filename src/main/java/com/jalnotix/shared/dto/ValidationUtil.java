/*
 * Static checks that throw IllegalArgumentException with a formatted message naming the offending
 * field. DTO validate methods, such as Tag's, call them in sequence and stop at the first failure.
 */
package com.jalnotix.shared.dto;

import com.jalnotix.shared.utils.StringUtil;

import java.util.Collection;

public final class ValidationUtil {

    public static final String FIELD_IS_NULL = "%s is null";
    private static final String EXCEED_MAX_LENGTH = "%s exceed the max length: %d.";

    /**
     * Null or empty collections do nothing; elements that are not BaseType, including null
     * elements, are skipped, and the rest get validate(op).
     */
    public static <T> void validateCollection(Collection<T> list, Operation op) {
        if (list != null && list.size() > 0) {
            for (T b : list) {
                if (b instanceof BaseType) {
                    ((BaseType) b).validate(op);
                }
            }
        }
    }

    public static void checkNotNull(Object field, String fieldName) {
        if (field == null) {
            throw new IllegalArgumentException(String.format(FIELD_IS_NULL, fieldName));
        }
    }

    /**
     * Whatever StringUtil.isEmpty rejects gets the same "is null" message as a real null.
     */
    public static void checkNotEmpty(String field, String fieldName) {
        if (StringUtil.isEmpty(field)) {
            throw new IllegalArgumentException(String.format(FIELD_IS_NULL, fieldName));
        }
    }

    /**
     * Rejects null first, then lengths above maxLen. Example: 257 characters against 256 gives
     * "text exceed the max length: 256."
     */
    public static void checkStringLength(String value, String argName, int maxLen) {
        if (value == null) {
            throw new IllegalArgumentException(String.format(FIELD_IS_NULL, argName));
        }

        if (value.length() > maxLen) {
            throw new IllegalArgumentException(String.format(EXCEED_MAX_LENGTH,
                    argName,
                    maxLen));
        }
    }

}
