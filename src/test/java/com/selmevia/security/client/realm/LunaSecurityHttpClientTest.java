/*
 * Runs LunaSecurityHttpClient against an in-process LunaSecurityServer fed from a temporary users
 * file. It checks results, null answers and the exceptions raised for bad credentials or paths.
 * The server and its authentication cache live for the whole class, so users that one test
 * authenticates stay cached for later tests.
 */
package com.selmevia.security.client.realm;

import static org.junit.Assert.*;

import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.stub.LunaSecurityServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.apache.http.impl.client.HttpClients;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.permission.AllPermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.HttpClientErrorException;

public class LunaSecurityHttpClientTest
{
  private static LunaSecurityServer server;
  private static String url;
  /**
   * Not static, since JUnit 4 builds a new test instance per test method and so gives each test
   * its own client.
   */
  private final LunaSecurityHttpClient client = new LunaSecurityHttpClient(HttpClients.createDefault());

  @BeforeClass
  public static void startServer() throws Exception
  {
    Path users = Files.createTempFile("users", ".txt");
    // Columns are username, password, email, superAdmin, credentialsId, roles and permissions,
    // with "-" for none. root is the one super admin (id 1), ann has viewer and doc:read (id 7),
    // and eve's password holds characters that XML must escape.
    Files.writeString(users, "root rpw root@x true 1 admin -\nann apw ann@x false 7 viewer doc:read\neve a&<b>\"' eve@x false 8 - -\n");
    // Port 0 lets the system choose a free port, which getPort then reports; true makes /ssl
    // answer true.
    server = new LunaSecurityServer(0, users, true);
    url = "http://localhost:" + server.getPort();
  }

  @AfterClass
  public static void stopServer()
  {
    server.stop();
  }

  @Test
  public void getLunaAuthenticationInfo()
  {
    assertTrue(client.getLunaAuthenticationInfo(url + "/authc", new UsernamePasswordToken("ann", "apw", "127.0.0.1")).isAuthenticated());
    assertFalse(client.getLunaAuthenticationInfo(url + "/authc", new UsernamePasswordToken("ann", "bad", "127.0.0.1")).isAuthenticated());
    assertTrue(client.getLunaAuthenticationInfo(url + "/authc", new IpAddressUsernamePasswordToken("eve", "a&<b>\"'".toCharArray(), "127.0.0.1")).isAuthenticated());
    // A token with a null username must raise AccountException.
    assertThrows(AccountException.class, () -> client.getLunaAuthenticationInfo(url + "/authc", new UsernamePasswordToken(null, "apw")));
    // The server answers /nope with an error status, which must surface as AuthenticationException
    // rather than as an unauthenticated result.
    assertThrows(AuthenticationException.class, () -> client.getLunaAuthenticationInfo(url + "/nope", new UsernamePasswordToken("ann", "apw", "127.0.0.1")));
  }

  @Test
  public void postLunaAuthenticationInfo()
  {
    assertTrue(client.postLunaAuthenticationInfo(url + "/authc", "ann", "apw", "127.0.0.1").isAuthenticated());
    assertThrows(AuthenticationException.class, () -> client.postLunaAuthenticationInfo(url + "/nope", "ann", "apw", "127.0.0.1"));
  }

  @Test
  public void getLunaAuthorizationInfo()
  {
    CredentialsAuthorizationInfo ann = (CredentialsAuthorizationInfo) client.getLunaAuthorizationInfo(url + "/authz/{username}", "ann", "root", "rpw");
    assertEquals(Set.of("viewer"), ann.getRoles());
    assertEquals(Set.of("doc:read"), ann.getStringPermissions());
    assertEquals(Long.valueOf(7), ann.getCredentialsId());
    // ann is not a super admin, so no object permission is set.
    assertNull(ann.getObjectPermissions());
    CredentialsAuthorizationInfo root = (CredentialsAuthorizationInfo) client.getLunaAuthorizationInfo(url + "/authz/{username}", "root", "root", "rpw");
    assertTrue(root.getObjectPermissions().iterator().next() instanceof AllPermission);
    // nobody is not in the file, so the server answers 204 with no body; the client still returns
    // an info object, only with null fields.
    CredentialsAuthorizationInfo nobody = (CredentialsAuthorizationInfo) client.getLunaAuthorizationInfo(url + "/authz/{username}", "nobody", "root", "rpw");
    assertNull(nobody.getRoles());
    assertNull(nobody.getStringPermissions());
    assertNull(nobody.getCredentialsId());
    assertThrows(HttpClientErrorException.class, () -> client.getLunaAuthorizationInfo(url + "/authz/{username}", "ann", "root", "bad"));
  }

  @Test
  public void clearAuthenticationCache()
  {
    client.postLunaAuthenticationInfo(url + "/authc", "ann", "apw", "127.0.0.1");
    assertTrue(server.isCached("ann"));
    // On this path the server checks the super-admin credentials in the XML body, not the Authc
    // header, and drops the user named by the last path segment.
    client.clearAuthenticationCache(url + "/authc/cache/{username}", "ann", "root", "rpw");
    assertFalse(server.isCached("ann"));
    assertThrows(Exception.class, () -> client.clearAuthenticationCache(url + "/authc/cache/{username}", "ann", "root", "bad"));
  }

  @Test
  public void getUserInfo()
  {
    assertEquals("ann@x", client.getUserInfo(url + "/users/{username}", "ann", "root", "rpw").getEmail());
    // The 204 answer for an unknown user must come back as null.
    assertNull(client.getUserInfo(url + "/users/{username}", "nobody", "root", "rpw"));
    assertThrows(HttpClientErrorException.class, () -> client.getUserInfo(url + "/users/{username}", "ann", "root", "bad"));
  }

  @Test
  public void isSslEnabled()
  {
    assertTrue(client.isSslEnabled(url + "/ssl", "root", "rpw"));
    assertThrows(HttpClientErrorException.class, () -> client.isSslEnabled(url + "/ssl", "root", "bad"));
    // This path answers with no body.
    assertFalse(client.isSslEnabled(url + "/users/nobody", "root", "rpw"));
  }

  @Test
  public void createSuperUserHeader()
  {
    // The expected value is the Base64 form that the server decodes and splits at the first colon
    // into username and password.
    assertEquals("YTpi", client.createSuperUserHeader("a", "b").getFirst("Authc"));
  }
}
