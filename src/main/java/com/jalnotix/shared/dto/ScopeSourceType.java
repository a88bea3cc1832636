package com.jalnotix.shared.dto;

/**
 * Scope entrance source authentication types.
 * currently it is only used in the client to impact the backend authorization of accessing shared scope.
 */
public enum ScopeSourceType {
  /**
   * Required by ScopeBase.validate, so every validated scope carries one of these.
   */
  MEMBER,
  USER,
  ALL,
  OPEN,
  ;

}
