package com.jalnotix.shared.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a scope's media, with the scope itself (given on the first page only).
 */
public class ScopeImageList implements Serializable {

    private static final long serialVersionUID = -6069851470377566010L;

    private final List<ImageInfo> images;
    private final Scope scope;

    public ScopeImageList(List<ImageInfo> images, Scope scope) {
        this.images = images;
        this.scope = scope;
    }

    public List<ImageInfo> getImages() { return images; }

    public Scope getScope() { return scope; }
}
