/*
 * Contract for calling the security web service, where each method takes the full URL of its
 * endpoint, so the caller owns the base address. The authentication methods send only the user's
 * own credentials. Authorization, user info and cache clearing also take authUsername and
 * authPassword for the calling account, which in the tests must belong to a super admin.
 */
package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.LunaAuthenticationInfo;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;

public interface LunaSecurityClient
{
  AuthorizationInfo getLunaAuthorizationInfo(String authorizationWebServiceURL, String username, String authUsername, String authPassword);

  LunaAuthenticationInfo getLunaAuthenticationInfo(String authenticationWebServiceURL, AuthenticationToken token) throws AuthenticationException;

  void clearAuthenticationCache(String authenticationCacheWebServiceURL, String username, String authUsername, String authPassword);

  User getUserInfo(String userInfoWebServiceURL, String username, String authUsername, String authPassword);

  LunaAuthenticationInfo postLunaAuthenticationInfo(String authenticationWebServiceURL, String username, String password, String ipAddress);
}
