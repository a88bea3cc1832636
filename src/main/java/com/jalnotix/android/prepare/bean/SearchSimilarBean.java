/*
 * Serializable record of one similar-item result, with source, brand and link, and the price kept
 * as text next to its currency.
 */
package com.jalnotix.android.prepare.bean;

import java.io.Serializable;

public class SearchSimilarBean implements Serializable {
    public long id;
    public long mediaId;
    public String caption;
    public String source;
    public String appId;
    public String brand;
    public String url;
    public String price;
    public String currency;
}
