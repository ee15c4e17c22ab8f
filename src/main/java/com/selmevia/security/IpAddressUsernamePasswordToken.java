package com.selmevia.security;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * A token whose host is the client's IP address.
 */
public class IpAddressUsernamePasswordToken extends UsernamePasswordToken
{
  public IpAddressUsernamePasswordToken(String username, char[] password, String ipAddress)
  {
    super(username, password, ipAddress);
  }

  public String getIpAddress()
  {
    return getHost();
  }
}
