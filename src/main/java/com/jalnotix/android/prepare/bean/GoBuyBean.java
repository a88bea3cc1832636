/*
 * Serializable record holding an item's id, cover, type and caption.
 */
package com.jalnotix.android.prepare.bean;

import java.io.Serializable;

public class GoBuyBean implements Serializable {
    public long id;
    public String cover;
    public String type;
    public String caption;
}
