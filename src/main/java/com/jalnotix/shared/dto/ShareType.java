/*
 * Three sharing modes: PUBLIC, PRIVATE and ME.
 */
package com.jalnotix.shared.dto;

public enum ShareType {
	PUBLIC, 
	PRIVATE, 
	ME
}
