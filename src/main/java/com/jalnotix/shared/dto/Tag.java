/*
 * Jackson-mapped label made of text and a probability, with a validation step that other code in
 * this package can run before accepting the tag.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import static com.jalnotix.shared.dto.TextLength.LEN_TAG;
import static com.jalnotix.shared.dto.ValidationUtil.checkNotNull;
import static com.jalnotix.shared.dto.ValidationUtil.checkStringLength;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Tag implements Serializable {
    
    private static final long serialVersionUID = -1009668968035135644L;
    
    private String              text;
    private Double              probability;
    
    /**
     * Throws IllegalArgumentException on the first failing rule: text null, text longer than
     * LEN_TAG (256), probability null, or probability outside 0 to 1 inclusive. Example: 1.0
     * passes, 1.5 throws.
     */
    void validate() {
        checkNotNull(text, "text");
        checkStringLength(text, "text", LEN_TAG);
        checkNotNull(probability, "probability");
        
        if (probability < 0 || probability > 1)
            throw new IllegalArgumentException(
                    String.format("invalid tag probability %s. expected bewteen 0 and 1", probability));
    }
    
    public Tag() {
        
    }
    
    /**
     * Leaves probability null, so validate fails until a probability is set.
     */
    public Tag(String text) {
        this.text = text;
    }
    
    public Tag(String text, Double probability) {
        this.text = text;
        this.probability = probability;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Double getProbability() {
        return probability;
    }

    public void setProbability(Double probability) {
        this.probability = probability;
    }

    @Override
    public String toString() {
        return "Tag [text=" + text + ", probability=" + probability + "]";
    }
    
}
