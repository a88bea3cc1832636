/*
 * Stores a phone number as separate country-code and number strings, parsed from text of the form
 * "(country)number". The one-argument constructor checks the input with isValid and then splits it
 * on the parentheses. The two-argument constructor and the setters store values without any check.
 * toString joins the parts with no separator, so it does not reproduce the parenthesized input;
 * equals and hashCode use both parts.
 */
package com.jalnotix.shared.dto;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Phone implements Serializable {
    
    private static final long serialVersionUID = 7585779491804597702L;

    /**
     * Accepts only an opening parenthesis, one or more digits, a closing parenthesis, then one or
     * more digits, with nothing else: "(86)1234567" matches, while spaces or a leading plus sign
     * do not.
     */
    private static final String PHONE_REGEX = "^\\([0-9]+\\)[0-9]+$";
    
    private static final Pattern PATTERN = Pattern.compile(PHONE_REGEX);

    private String phoneCountry;
    private String phoneNumber;

    public Phone() {
    }

    public Phone(String phoneNumber) {
        if (!isValid(phoneNumber))
            throw new IllegalArgumentException("Invald phone format:" + phoneNumber);
        // Splitting "(86)1234567" on either parenthesis gives ["", "86", "1234567"]. The leading
        // empty element comes from the initial '(', so index 1 is the country and index 2 the
        // number; any string accepted by isValid splits into exactly these three parts.
        String[] elements = phoneNumber.split("[()]"); 
        if (elements.length != 3) {
            throw new IllegalArgumentException("Invald phone format:" + phoneNumber);
        }
        this.phoneCountry = elements[1];
        this.phoneNumber = elements[2];
    }
    
    /**
     * Takes the number first and the country second, and applies no format check.
     */
    public Phone(String phoneNumber, String phoneCountry) {
        this.phoneCountry = phoneCountry;
        this.phoneNumber = phoneNumber;
    }

    public String getCountry() {
        return phoneCountry;
    }

    public void setCountry(String country) {
        this.phoneCountry = country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((phoneCountry == null) ? 0 : phoneCountry.hashCode());
        result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Phone other = (Phone) obj;
        if (phoneCountry == null) {
            if (other.phoneCountry != null)
                return false;
        } else if (!phoneCountry.equals(other.phoneCountry))
            return false;
        if (phoneNumber == null) {
            if (other.phoneNumber != null)
                return false;
        } else if (!phoneNumber.equals(other.phoneNumber))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Concatenates country and number, so "86" and "1234567" give "861234567"; a null part
        // prints as "null".
        return phoneCountry + phoneNumber;
    }

    /**
     * Very loose phone validation checking
     *
     * @param source phone text in the form "(country)number"
     * @return true if valid phone, false otherwise
     */
    static public boolean isValid(String source) {
        // The length bounds count the whole string, parentheses included: "(86)1234567" has 11
        // characters and goes on to the regex. Null, or any length below 10 or above 24, returns
        // false without running the regex.
        if (source == null || source.length() < 10 || source.length() > 24 ) {
            return false;
        } else {
            return PATTERN.matcher(source).matches();
        }
    }
}
