/*
 * Carries one flag, whether the service accepted the credentials; false until set.
 */
package com.selmevia.security;

public class LunaAuthenticationInfo
{
  private boolean authenticated;

  public boolean isAuthenticated()
  {
    return authenticated;
  }

  public void setAuthenticated(boolean authenticated)
  {
    this.authenticated = authenticated;
  }
}
