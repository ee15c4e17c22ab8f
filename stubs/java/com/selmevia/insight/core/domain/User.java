package com.selmevia.insight.core.domain;

/**
 * Stand-in for the maker's User bean, which no registry serves: the user info that the security
 * web service answers.
 */
public class User
{
  private String username;
  private String email;

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }
}
