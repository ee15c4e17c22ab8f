/*
 * Plain bean for one user's authorization answer: role names, string permissions, a super-admin
 * flag and a credentials id. The server side writes it as JSON, and the tests read the same values
 * back from a CredentialsAuthorizationInfo, where a super admin shows up as an AllPermission
 * object permission.
 */
package com.selmevia.security;

import java.util.Set;

public class LunaAuthorizationInfo
{
  private Set<String> roles;
  private Set<String> permissions;
  private boolean superAdmin;
  private Long credentialsId;

  public Set<String> getRoles()
  {
    return roles;
  }

  public void setRoles(Set<String> roles)
  {
    this.roles = roles;
  }

  public Set<String> getPermissions()
  {
    return permissions;
  }

  public void setPermissions(Set<String> permissions)
  {
    this.permissions = permissions;
  }

  public boolean isSuperAdmin()
  {
    return superAdmin;
  }

  public void setSuperAdmin(boolean superAdmin)
  {
    this.superAdmin = superAdmin;
  }

  public Long getCredentialsId()
  {
    return credentialsId;
  }

  public void setCredentialsId(Long credentialsId)
  {
    this.credentialsId = credentialsId;
  }
}
