/*
 * Read-only view of one page of results: its position, size, content, sort and totals;
 * ResponseList reads its number, element count, total and content.
 */
package com.jalnotix.shared.response;

import java.util.Iterator;
import java.util.List;

public interface Page<T> extends Iterable<T> {

    int getNumber();

    int getSize();

    int getNumberOfElements();

    List<T> getContent();

    boolean hasContent();

    Sort getSort();

    boolean isFirstPage();

    boolean isLastPage();

    boolean hasNextPage();

    boolean hasPreviousPage();

    Pageable nextPageable();

    Pageable previousPageable();

    Iterator<T> iterator();

    int getTotalPages();

    long getTotalElements();
    
}
