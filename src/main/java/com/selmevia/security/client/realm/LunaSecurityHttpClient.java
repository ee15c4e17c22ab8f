/*
 * Calls remote web services over REST to log users in, fetch their roles and permissions, fetch
 * user records, clear a cached login and ask whether SSL is enabled. Each call builds a fresh
 * RestTemplate with the inherited createRestTemplate. Calls made on a user's behalf send a base64
 * "Authc" header built from a service account's username and password. Login and cache calls
 * instead post an XML token whose values pass through escapeXml. The logger is the only state the
 * methods share, so they can be called in any order.
 */
package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.publisher.common.http.PublisherHttpClient;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.permission.AllPermission;
import org.apache.shiro.codec.Base64;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class LunaSecurityHttpClient extends PublisherHttpClient implements LunaSecurityClient
{
  protected final Log logger = LogFactory.getLog(getClass());

  public LunaSecurityHttpClient(HttpClient hc)
  {
    super(hc);
  }

  /**
   * Builds headers holding one custom "Authc" header, the base64 of "username:password" taken with
   * the platform's default charset. The instance initializer runs inside an anonymous HttpHeaders
   * subclass, so set is called on the new object. A null argument is joined as the text "null".
   */
  protected HttpHeaders createSuperUserHeader(String superUsername, String password)
  {
    return new HttpHeaders()
    {
      {
        String authc = superUsername + ":" + password;
        byte[] encodedAuth = Base64.encode(authc.getBytes());
        set("Authc", new String(encodedAuth));
      }
    };
  }

  /**
   * Escapes XML markup characters so a value can be placed inside an element body.
   * A null value is written as "null".
   */
  private static String escapeXml(String value)
  {
    if (value == null)
    {
      return "null";
    }
    // The length is only a starting capacity, since each escaped character grows the output by
    // several characters.
    StringBuilder sb = new StringBuilder(value.length());
    // A single pass means each character is handled once, so the "&" of an emitted entity is never
    // escaped again. For example, "a<b" becomes "a&lt;b".
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&apos;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override
  public AuthorizationInfo getLunaAuthorizationInfo(String authorizationWebServiceURL, String username, String authUsername, String authPassword)
  {
    // A missing credential is only logged and the request still goes out. String joining then puts
    // "null" in the header in place of the missing value.
    if (authUsername == null || authPassword == null)
    {
      logger.error("Set authUsername and authPassword.");
    }
    HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);
    RestTemplate restTemplate = createRestTemplate();
    ResponseEntity<LunaAuthorizationInfo> responseEntity = null;
    long starttime = System.currentTimeMillis();
    try
    {
      // The trailing username fills the first URI template variable in the URL, such as a "{user}"
      // segment. Any exception from exchange is logged and rethrown below.
      responseEntity = restTemplate.exchange(authorizationWebServiceURL, HttpMethod.GET, new HttpEntity<>(headers), LunaAuthorizationInfo.class, username);
      logger.info("username: " + username + ", authorizationWebServiceURL: " + authorizationWebServiceURL);
      if (responseEntity == null)
      {
        logger.error("responseEntity is null");
      }
      else
      {
        logger.error("responseEntity status code: " + responseEntity.getStatusCode());
      }
    }
    catch (Exception e)
    {
      logger.error("Error in getting authz info [authorizationWebServiceURL:" + authorizationWebServiceURL + ", authUsername:" + authUsername + "]", e);
      e.printStackTrace();
      // exchange throws unchecked RestClientException, so the rethrow needs no throws clause on
      // this method.
      throw e;
    }
    logger.debug("Time elapsed in getLunaAuthorizationInfo(): " + (System.currentTimeMillis() - starttime) + "ms");

    // The body can be null. The null checks below then leave roles, permissions and the
    // credentials id unset instead of failing.
    LunaAuthorizationInfo lunaAuthz = responseEntity.getBody();

    logger.debug("doGetAuthorizationInfo(..): trying to get authz for user = " + username);

    Set<String> roleNames = null;
    Set<String> permissions = null;
    boolean superAdmin = false;


    if (lunaAuthz != null)
    {
      roleNames = lunaAuthz.getRoles();
      permissions = lunaAuthz.getPermissions();
      superAdmin = lunaAuthz.isSuperAdmin();
      if (logger.isDebugEnabled())
      {
        logger.debug("Roles: ");
        if (roleNames != null)
        {
          for (String role : roleNames)
            logger.debug(role);
        }
        logger.debug("Permissions: ");
        if (permissions != null)
        {
          for (String perm : permissions)
            logger.debug(perm);
        }
        logger.debug("Is Super Admin? " + superAdmin);
      }


    }

    // roleNames and permissions pass through unchanged, so they stay null when the service sends
    // no body or omits them.
    CredentialsAuthorizationInfo info = new CredentialsAuthorizationInfo(roleNames);
    info.setStringPermissions(permissions);
    if (lunaAuthz != null)
    {
      info.setCredentialsId(lunaAuthz.getCredentialsId());
    }

    // In Shiro, AllPermission implies every other permission, so a super admin passes every
    // permission check whatever the string permissions say.
    if (superAdmin)
    {
      info.addObjectPermission(new AllPermission());
    }
    return info;

  }

  @Override
  public LunaAuthenticationInfo getLunaAuthenticationInfo(String authenticationWebServiceURL, AuthenticationToken token) throws AuthenticationException
  {
    IpAddressUsernamePasswordToken ipupToken;
    // A plain UsernamePasswordToken is copied into the IP-aware type, keeping its host. Any other
    // token is cast directly, so it must already be an IpAddressUsernamePasswordToken.
    if (!(token instanceof IpAddressUsernamePasswordToken) && token instanceof UsernamePasswordToken)
    {
      UsernamePasswordToken upToken = (UsernamePasswordToken) token;
      ipupToken = new IpAddressUsernamePasswordToken(upToken.getUsername(), upToken.getPassword(), upToken.getHost());
    }
    else
    {
      ipupToken = (IpAddressUsernamePasswordToken) token;
    }

    String ipAddress = ipupToken.getIpAddress();
    String username = ipupToken.getUsername();
    // Shiro keeps the password as a char array, and the XML body needs it as a String.
    String password = new String(ipupToken.getPassword());

    // The null username is rejected before any request is built, so no call is made for it.
    if (username == null)
    {
      throw new AccountException("Null usernames are not allowed by this realm.");
    }

    HttpHeaders headers = new HttpHeaders();

    headers.setContentType(MediaType.APPLICATION_XML);
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_XML));
    // Every value is escaped, so a password such as "a<b" is sent as "a&lt;b" and cannot break the
    // element structure. The server reads the elements in the order password, username, ipAddress.
    HttpEntity<String> entity = new HttpEntity<>("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>" + escapeXml(password) + "</password><username>" + escapeXml(username) + "</username><ipAddress>" + escapeXml(ipAddress) + "</ipAddress></lunaToken>",
            headers);


    RestTemplate restTemplate = createRestTemplate();
    ResponseEntity<LunaAuthenticationInfo> response = null;
    try
    {
      // No URI variables are passed, so the URL is used as given.
      response = restTemplate.postForEntity(authenticationWebServiceURL, entity, LunaAuthenticationInfo.class);
    }
    catch (Exception e)
    {
      logger.error("Error in getting authc info [authenticationWebServiceURL:" + authenticationWebServiceURL + ", authUsername:" + username + "]", e);
      // Wrapping the failure in AuthenticationException makes Shiro treat a transport or parse
      // error as a failed login.
      throw new AuthenticationException("Error in getting authc info", e);
    }


    LunaAuthenticationInfo lunaAuthc = response.getBody();
    // The body is dereferenced here without a null check.
    logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());

    return lunaAuthc;
  }

  /**
   * Clears the LunaAuthenticationInfo for the specified user from the authentication cache.
   */
  @Override
  public void clearAuthenticationCache(String authenticationCacheWebServiceURL, String username, String authUsername, String authPassword)
  {
    HttpHeaders headers = new HttpHeaders();

    headers.setContentType(MediaType.APPLICATION_XML);
    // The body carries the service account's credentials, not those of the user being cleared, and
    // an empty ipAddress element.
    HttpEntity<String> entity = new HttpEntity<>("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>" + escapeXml(authPassword) + "</password><username>" + escapeXml(authUsername) + "</username><ipAddress></ipAddress></lunaToken>",
            headers);


    RestTemplate restTemplate = createRestTemplate();
    // username fills the URL's URI template variable. Unlike the login methods, failures here
    // propagate unwrapped and are not logged.
    ResponseEntity<LunaAuthenticationInfo> response = restTemplate.postForEntity(authenticationCacheWebServiceURL, entity, LunaAuthenticationInfo.class, username);

    LunaAuthenticationInfo lunaAuthc = response.getBody();
    // A null body is tolerated, so a cache endpoint that returns no content still completes.
    logger.debug("lunaAuth = " + (lunaAuthc == null ? null : lunaAuthc.isAuthenticated()));
  }

  @Override
  public User getUserInfo(String userInfoWebServiceURL, String username, String authUsername, String authPassword)
  {
    if (authUsername == null || authPassword == null)
    {
      logger.error("Set authUsername and authPassword.");
    }

    HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);
    RestTemplate restTemplate = createRestTemplate();
    ResponseEntity<User> responseEntity = null;
    logger.debug("username: " + username + " authUsername: " + authUsername);
    try
    {
      // As with authorization, the username fills the URL's template variable and the service
      // account header authenticates the call.
      responseEntity = restTemplate.exchange(userInfoWebServiceURL, HttpMethod.GET, new HttpEntity<>(headers), User.class, username);
    }
    catch (Exception e)
    {
      logger.error(e.getMessage());
      e.printStackTrace();
      throw e;
    }
    logger.debug("responseEntity is null? " + (responseEntity == null ? "yes" : "no"));
    // The returned User is null when the service sends an empty body.
    return responseEntity.getBody();
  }

  public boolean isSslEnabled(String checkSslURL, String authUsername, String authPassword)
  {
    if (authUsername == null || authPassword == null)
    {
      logger.error("Set authUsername and authPassword.");
    }
    HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);
    RestTemplate restTemplate = createRestTemplate();
    ResponseEntity<Boolean> responseEntity = null;
    try
    {
      // The SSL check takes no URI variables and needs only the service account header.
      responseEntity = restTemplate.exchange(checkSslURL, HttpMethod.GET, new HttpEntity<>(headers), Boolean.class);
    }
    catch (Exception e)
    {
      logger.error(e.getMessage());
      e.printStackTrace();
      throw e;
    }
    // Comparing against Boolean.TRUE maps both a null body and a false body to false.
    return Boolean.TRUE.equals(responseEntity.getBody());
  }

  /**
   * Works like getLunaAuthenticationInfo but takes raw values instead of a Shiro token. It sets no
   * Accept header and does not check for a null username.
   */
  @Override
  public LunaAuthenticationInfo postLunaAuthenticationInfo(String authenticationWebServiceURL, String username, String password, String ipAddress)
  {
    HttpHeaders headers = new HttpHeaders();

    headers.setContentType(MediaType.APPLICATION_XML);
    HttpEntity<String> entity = new HttpEntity<>("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>" + escapeXml(password) + "</password><username>" + escapeXml(username) + "</username><ipAddress>" + escapeXml(ipAddress) + "</ipAddress></lunaToken>",
            headers);


    RestTemplate restTemplate = createRestTemplate();
    ResponseEntity<LunaAuthenticationInfo> response = null;
    logger.debug("doGetAuthenticationInfo(..) login started. username = " + username);
    try
    {
      response = restTemplate.postForEntity(authenticationWebServiceURL, entity, LunaAuthenticationInfo.class);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any failure is wrapped as an AuthenticationException. The body returned below may be null.
      throw new AuthenticationException("Error in posting authc info", e);
    }


    return response.getBody();

  }
}
