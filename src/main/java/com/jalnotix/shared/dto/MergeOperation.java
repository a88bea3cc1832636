package com.jalnotix.shared.dto;

/**
 * The operations involved in merge check, merge, or new scope creation of MediaInfo
 *
 */
public enum MergeOperation {
	/**
	 * CREATE here is a separate type from Operation.CREATE despite the shared name.
	 */
	CHECK,
    MERGE,
    CREATE,
}
