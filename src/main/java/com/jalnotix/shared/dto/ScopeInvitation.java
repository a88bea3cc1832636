/*
 * Extends Invitation with the scope on offer and the role the invitee would get in it. The scope
 * field is typed as ScopeBase, so it can hold either a bare ScopeBase or a full Scope.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ScopeInvitation extends Invitation {

  private static final long serialVersionUID = 2610063067127978138L;

  private ScopeBase scope;
  private ScopeRole role;

  public ScopeBase getScope() {
    return scope;
  }

  public void setScope(ScopeBase scope) {
    this.scope = scope;
  }

  public ScopeRole getRole() {
    return role;
  }

  public void setRole(ScopeRole role) {
    this.role = role;
  }


}
