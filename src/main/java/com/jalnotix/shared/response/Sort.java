package com.jalnotix.shared.response;

/**
 * The order of a page's items.
 */
public class Sort {
}
