/*
 * Immutable holder for temporary credentials: all four values are fixed by the constructor and
 * only read through getters. Because expirationDate stays text, a caller comparing it with the
 * clock has to parse it as milliseconds first.
 */
package com.jalnotix.shared.dto;

import java.io.Serializable;

/**
 * Temporary AWS credentials; expirationDate is the expiry in epoch milliseconds, as text.
 */
public class AwsToken implements Serializable {

    private static final long serialVersionUID = -4313170431553905431L;

    private final String accessKey;
    private final String secretKey;
    private final String securityToken;
    private final String expirationDate;

    public AwsToken(String accessKey, String secretKey, String securityToken, String expirationDate) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.securityToken = securityToken;
        this.expirationDate = expirationDate;
    }

    public String getAccessKey() { return accessKey; }

    public String getSecretKey() { return secretKey; }

    public String getSecurityToken() { return securityToken; }

    public String getExpirationDate() { return expirationDate; }
}
