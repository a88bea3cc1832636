/*
 * Base DTO holding one Long id that subclasses inherit, with an id rule for validation and
 * identity that rests only on id and exact runtime class. Unknown JSON properties are skipped when
 * read.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BaseType implements Serializable {

    private static final long serialVersionUID = 2684020288302348581L;
    private Long id;

    public BaseType() {
    }

    public BaseType(Long id) {
        this.id = id;
    }

    /**
     * CREATE requires that no id is set yet, and every other Operation value requires one. For
     * example, CREATE with id 7 throws, and so does an update with a null id.
     */
    public void validate(Operation op) {
        if (op == Operation.CREATE) {
            if (id != null) {
                throw new IllegalArgumentException("id is not null.");
            }
        } else {
            if (id == null) {
                throw new IllegalArgumentException(String.format("%s is null", "id"));
            }
        }
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id feeds the hash, to match equals; a null id hashes to 31 (31 * 1 + 0).
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a BaseType, or another
        // subclass, with the same id. Two objects of one class that both have null ids are equal.
        if (getClass() != obj.getClass())
            return false;
        BaseType other = (BaseType) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "BaseType [id=" + id + "]";
    }

}
