/*
 * Every public method hands post its path and alternating field names and values. post alone talks
 * to the server, maps error replies to exceptions and reads the token. login,
 * loginWithRefreshToken and resetPassword turn a ScopeException into null or false, while the
 * sign-up and phone-reset calls let it propagate. Nothing is kept between calls, and each request
 * builds its own RestTemplate.
 */
package com.jalnotix.utils;

import com.jalnotix.android.Exception.EmailUsedException;
import com.jalnotix.android.Exception.PhoneNotRegisteredException;
import com.jalnotix.android.Exception.PhoneUsedException;
import com.jalnotix.android.Exception.ScopeException;
import com.jalnotix.shared.dto.ServiceProvider;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Token calls of the sign-in screens. Each operation posts JSON to its own path under the API base
 * and turns the returned token into an AccessGrant. A refused login or refresh gives null; a
 * refused sign-up throws the ScopeException that names the reason.
 */
public class SignupUtil {

    public static AccessGrant login(String baseurl, String username, String password) {
        try {
            // A refusal and a transport failure both arrive as ScopeException and both become
            // null, so callers cannot tell them apart.
            return post(baseurl, "/auth/login", "username", username, "password", password);
        } catch (ScopeException e) {
            return null;
        }
    }

    public static AccessGrant loginWithRefreshToken(String baseurl, String refreshToken) {
        try {
            return post(baseurl, "/auth/refresh", "refresh_token", refreshToken);
        } catch (ScopeException e) {
            return null;
        }
    }

    public static AccessGrant signupUser(String baseurl, String name, String email, String password) throws ScopeException {
        return post(baseurl, "/auth/signup", "name", name, "email", email, "password", password);
    }

    /**
     * phone is "(country code)number"; the server checks code, the SMS code texted to it.
     */
    public static AccessGrant signupPhoneUser(String baseurl, String name, String phone, String password, String code) throws ScopeException {
        return post(baseurl, "/auth/signup/phone", "name", name, "phone", phone, "password", password, "code", code);
    }

    /**
     * Creates the account on first use of a provider account, and logs it in after that.
     */
    public static AccessGrant signupUserWithToken(String baseurl, String name, String email, ServiceProvider provider,
                                                  String providerId, String providerToken) throws ScopeException {
        // A null provider is sent as a null field instead of failing on name().
        return post(baseurl, "/auth/signup/token", "name", name, "email", email, "provider", provider == null ? null : provider.name(),
                "providerId", providerId, "providerToken", providerToken);
    }

    /**
     * False when no account has this e-mail.
     */
    public static Boolean resetPassword(String baseurl, String email) {
        try {
            // The reply's token is ignored; success means only that no ScopeException was thrown.
            post(baseurl, "/auth/password/reset", "email", email);
            return true;
        } catch (ScopeException e) {
            return false;
        }
    }

    public static AccessGrant resetPhoneUserPassword(String baseurl, String phone, String password, String code) throws ScopeException {
        return post(baseurl, "/auth/password/reset/phone", "phone", phone, "password", password, "code", code);
    }

    @SuppressWarnings("unchecked")
    private static AccessGrant post(String baseurl, String path, String... fields) throws ScopeException {
        Map<String, String> body = new LinkedHashMap<String, String>();
        for (int i = 0; i < fields.length; i += 2) {
            body.put(fields[i], fields[i + 1]);
        }
        RestTemplate restTemplate = new RestTemplate();
        // Only the Jackson converter is registered, so the body goes out as JSON and the reply is
        // read into a Map.
        restTemplate.setMessageConverters(Collections.<HttpMessageConverter<?>>singletonList(new MappingJackson2HttpMessageConverter()));
        Map<String, Object> response;
        try {
            // fromHttpUrl rejects a base that is not http or https with an
            // IllegalArgumentException, which the RuntimeException branch below turns into a
            // ScopeException.
            response = restTemplate.postForObject(UriComponentsBuilder.fromHttpUrl(baseurl).path(path).build().toUri(), body, Map.class);
        } catch (HttpStatusCodeException e) {
            String code;
            try {
                // The reason code is the "result" field of the error body; a missing field gives
                // the text "null".
                code = String.valueOf(new ObjectMapper().readValue(e.getResponseBodyAsString(), Map.class).get("result"));
            } catch (Exception notJson) {
                // A body that is not JSON falls back to the text of the HTTP status.
                code = e.getStatusCode().toString();
            }
            // The message is the code in words: "PHONE_NOT_REGISTERED" becomes "phone not
            // registered".
            String message = code.toLowerCase().replace('_', ' ');
            if ("EMAIL_USED".equals(code)) throw new EmailUsedException(message);
            if ("PHONE_USED".equals(code)) throw new PhoneUsedException(message);
            if ("PHONE_NOT_REGISTERED".equals(code)) throw new PhoneNotRegisteredException(message);
            // Codes without their own subclass throw the base ScopeException.
            throw new ScopeException(message);
        } catch (RuntimeException e) {
            // Other runtime failures, such as connection errors or unreadable replies, become a
            // ScopeException carrying their message.
            throw new ScopeException(String.valueOf(e.getMessage()));
        }
        // A reply without a "token" object gives null rather than an exception.
        Map<String, Object> token = (Map<String, Object>) response.get("token");
        if (token == null) {
            return null;
        }
        Object expiresIn = token.get("expires_in");
        // expires_in may arrive as any JSON number type, so it is widened through Number; when
        // absent, the expiry is null.
        return new AccessGrant((String) token.get("access_token"), (String) token.get("scope"), (String) token.get("refresh_token"),
                expiresIn == null ? null : ((Number) expiresIn).longValue());
    }
}
