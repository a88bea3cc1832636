package com.jalnotix.shared.dto;

/**
 * Defines the resolution we are using in the system.
 *
 */
public enum ResolutionType{
	/**
	 * MediaData picks default sizes from this: TMB is smallest, RTN and VGA share one size, and
	 * ORN falls to the largest.
	 */
	ORN, //Original image
	RTN, //Scalable image
	TMB, //Thumbnail image
    VGA, //VGA resolution
	;
}
