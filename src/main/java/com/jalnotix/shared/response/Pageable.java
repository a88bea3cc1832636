/*
 * Describes a page request by number, size, offset and sort, and steps to neighbouring pages.
 */
package com.jalnotix.shared.response;

public interface Pageable {

    int getPageNumber();

    int getPageSize();

    int getOffset();
    
    Sort getSort();
    
    Pageable next();
    
    Pageable previousOrFirst();
    
    Pageable first();
    
    boolean hasPrevious();
}
