/*
 * Calls the LunaSecurityHttpClient operations one after another against one service base address
 * and prints each result. The order is: authenticate by plain fields, authenticate by token, read
 * authorization, read user info, clear the authentication cache, then read the SSL flag.
 */
package com.selmevia.security.example;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.client.realm.LunaSecurityHttpClient;

import org.apache.http.impl.client.HttpClients;

/**
 * Runs each job of LunaSecurityHttpClient once. Arguments: baseUrl authUsername authPassword
 * username password ipAddress.
 */
public class LunaSecurityExample
{
  public static void main(String[] args)
  {
    // Six arguments are read by position, and with fewer the array access throws before any
    // request is sent; authUsername and authPassword are used only by the authorization, user,
    // cache and SSL calls.
    String baseUrl = args[0], authUsername = args[1], authPassword = args[2], username = args[3], password = args[4], ipAddress = args[5];
    LunaSecurityHttpClient client = new LunaSecurityHttpClient(HttpClients.createDefault());

    System.out.println("postLunaAuthenticationInfo authenticated: " + client.postLunaAuthenticationInfo(baseUrl + "/authc", username, password, ipAddress).isAuthenticated());
    IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password.toCharArray(), ipAddress);
    System.out.println("getLunaAuthenticationInfo authenticated: " + client.getLunaAuthenticationInfo(baseUrl + "/authc", token).isAuthenticated());

    // The cast holds because the tests get a CredentialsAuthorizationInfo back from this call; the
    // {username} placeholder stays in the URL and the name goes in as its own argument.
    CredentialsAuthorizationInfo authz = (CredentialsAuthorizationInfo) client.getLunaAuthorizationInfo(baseUrl + "/authz/{username}", username, authUsername, authPassword);
    System.out.println("roles: " + authz.getRoles());
    System.out.println("string permissions: " + authz.getStringPermissions());
    System.out.println("object permissions: " + authz.getObjectPermissions());
    System.out.println("credentials id: " + authz.getCredentialsId());

    User user = client.getUserInfo(baseUrl + "/users/{username}", username, authUsername, authPassword);
    // An unknown user comes back as null, as the tests show for a body-less answer, hence the
    // guard.
    System.out.println("email: " + (user == null ? null : user.getEmail()));

    client.clearAuthenticationCache(baseUrl + "/authc/cache/{username}", username, authUsername, authPassword);
    System.out.println("authentication cache cleared for " + username);

    System.out.println("SSL enabled: " + client.isSslEnabled(baseUrl + "/ssl", authUsername, authPassword));
  }
}
