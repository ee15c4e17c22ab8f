/*
 * Shiro's SimpleAuthorizationInfo plus a credentials id, which authorization lookups fill in
 * beside roles and permissions and which stays null when unset.
 */
package com.selmevia.security;

import java.util.Set;

import org.apache.shiro.authz.SimpleAuthorizationInfo;

public class CredentialsAuthorizationInfo extends SimpleAuthorizationInfo
{
  private Long credentialsId;

  public CredentialsAuthorizationInfo(Set<String> roles)
  {
    super(roles);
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
