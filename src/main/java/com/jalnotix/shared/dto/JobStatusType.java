/*
 * Two job status constants: in progress and finished.
 */
package com.jalnotix.shared.dto;

public enum JobStatusType {

    IN_PROGRESS, FINISHED
}
