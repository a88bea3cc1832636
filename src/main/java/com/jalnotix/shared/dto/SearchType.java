/*
 * Search query keys. The constant names are lowercase, so name() and valueOf use the lowercase
 * spelling.
 */
package com.jalnotix.shared.dto;

/**
 * Search queries
 *
 */
public enum SearchType{
    tag,
    userid,
    time_start,
    time_end,
    type,
    sharetype,
    include, // scope/media/user
    loc_lon,
    loc_lat,
    radius,
    name,
    time,
    timestamp,
    scopeid,
    nearby,
    icount,
    locale,
    imageid,
}
