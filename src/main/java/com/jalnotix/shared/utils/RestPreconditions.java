/*
 * Argument guards that turn missing input into a BadRequestException whose message names the
 * parameter.
 */
package com.jalnotix.shared.utils;

import com.jalnotix.shared.exception.BadRequestException;

import java.util.Collection;

public final class RestPreconditions {

    /**
     * Static-only class; the constructor throws AssertionError, so even a reflective call cannot
     * create an instance.
     */
    private RestPreconditions() {
        throw new AssertionError();
    }

    private static final String INPUT_IS_NULL = "%s is null";
    private static final String INPUT_IS_EMPTY = "%s is empty";

    /**
     * For example, checkNotNull(null, "userId") throws with the message "userId is null".
     */
    public static <T extends Object> void checkNotNull(T reference, String paramName) {
        if (reference == null) {
            String msg = String.format(INPUT_IS_NULL, paramName);
            throw new BadRequestException(msg);
        }
    }

    /**
     * Only null and "" fail; a whitespace-only string passes because StringUtil.isEmpty does not
     * trim.
     */
    public static <T extends Object> void checkStringNotEmpty(String stringParam, String paramName) {
        if (stringParam == null || StringUtil.isEmpty(stringParam)) {
            String msg = String.format(INPUT_IS_EMPTY, paramName);
            throw new BadRequestException(msg);
        }
    }

    /**
     * A null or zero-size collection fails with the message "<paramName> is empty".
     */
    public static <T extends Object> void checkNotEmpty(Collection<T> list, String paramName) {
        if (list == null || list.size() == 0) {
            String msg = String.format(INPUT_IS_EMPTY, paramName);
            throw new BadRequestException(msg);
        }
    }
}
