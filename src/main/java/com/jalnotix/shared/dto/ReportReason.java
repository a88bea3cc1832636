package com.jalnotix.shared.dto;

public enum ReportReason {

  /**
   * Append new reasons at the end so existing ordinals stay unchanged.
   */
  VIOLENCE,
  NUDITY,
  HATE,
  DRUG,
  SPAM,
  COPYRIGHT,
  BROKENLINK, // broken link, not an image

}
