/*
 * Serializable release record without Jackson annotations: id, version number string, change text,
 * target PlatformType and a set of download URLs.
 */
package com.jalnotix.shared.dto;

import java.io.Serializable;
import java.util.Set;

public class Version implements Serializable {
    /**
     * Fixed serialization id keeps stored forms readable after field changes.
     */
    private static final long serialVersionUID = -8853938537658065533L;
    
    private Long id;
    private String versionNumber;
    private String changes;
    private PlatformType platform;
    private Set<String> downloadURLs;
    
    public Version() {}
    
    /**
     * Stores the given Set itself, not a copy, so later changes the caller makes to it show
     * through getDownloadURLs.
     */
    public Version(Long id, String versionNumber, String changes,
            PlatformType platform, Set<String> downloadURLs) {
        super();
        this.id = id;
        this.versionNumber = versionNumber;
        this.changes = changes;
        this.platform = platform;
        this.downloadURLs = downloadURLs;
    }
    
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getVersionNumber() {
        return versionNumber;
    }
    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }
    public String getChanges() {
        return changes;
    }
    public void setChanges(String changes) {
        this.changes = changes;
    }
    public PlatformType getPlatform() {
        return platform;
    }
    public void setPlatform(PlatformType platform) {
        this.platform = platform;
    }
    public Set<String> getDownloadURLs() {
        return downloadURLs;
    }
    public void setDownloadURLs(Set<String> downloadURLs) {
        this.downloadURLs = downloadURLs;
    }
}
