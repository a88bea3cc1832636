/*
 * Subject categories a scope can be filed under, running from topical themes to the INTERNAL and
 * USER kinds.
 */
package com.jalnotix.shared.dto;

/**
 * Categories for scope
 */
public enum ScopeCategory {
    ARCHITECTURE,
    CAR_BIKES,
    DECOR,
    FASHION,
    FOOD_DRINKS,
    HEALTH,
    NATURE,
    NEWS,
    PHOTOGRAPHY,
    SPORTS,
    TRAVEL,
    TATTOO,
    ART_DESIGN,
    MAKE_UP,
    TECHNOLOGY,
    WEDDING,
    ANIMALS,
    INTERNAL,
    CITY,
    FESTIVAL,
    LANDMARK,
    UNIVERSITY,
    USER,
    ;
}
