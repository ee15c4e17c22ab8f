package com.selmevia.security.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Luna security web service, which can't be had here. It answers from a users
 * file, one user a line: username password email superAdmin credentialsId roles permissions, roles
 * and permissions comma-separated or "-" for none.
 */
public class LunaSecurityServer
{
  private final Map<String, String[]> users = new HashMap<>();
  private final Set<String> authenticationCache = ConcurrentHashMap.newKeySet();
  private final XmlMapper xmlMapper = new XmlMapper();
  private final ObjectMapper jsonMapper = new ObjectMapper();
  private final boolean sslEnabled;
  private final HttpServer server;

  public LunaSecurityServer(int port, Path usersFile, boolean sslEnabled) throws IOException
  {
    for (String line : Files.readAllLines(usersFile))
    {
      if (!line.isBlank() && !line.startsWith("#"))
      {
        String[] fields = line.trim().split("\\s+");
        users.put(fields[0], fields);
      }
    }
    this.sslEnabled = sslEnabled;
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException
  {
    LunaSecurityServer server = new LunaSecurityServer(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 && Boolean.parseBoolean(args[2]));
    System.out.println("Luna security stand-in listening on http://localhost:" + server.getPort());
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  public boolean isCached(String username)
  {
    return authenticationCache.contains(username);
  }

  public void stop()
  {
    server.stop(0);
  }

  private boolean passwordMatches(String username, String password)
  {
    return users.containsKey(username) && users.get(username)[1].equals(password);
  }

  private boolean isSuperAdmin(String username, String password)
  {
    return passwordMatches(username, password) && Boolean.parseBoolean(users.get(username)[3]);
  }

  private static Set<String> split(String field)
  {
    return field.equals("-") ? new HashSet<>() : new HashSet<>(Arrays.asList(field.split(",")));
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    String name = path.substring(path.lastIndexOf('/') + 1);
    if (path.startsWith("/authc"))
    {
      JsonNode token = xmlMapper.readTree(exchange.getRequestBody());
      String username = token.path("username").asText();
      String password = token.path("password").asText();
      LunaAuthenticationInfo info = new LunaAuthenticationInfo();
      info.setAuthenticated(passwordMatches(username, password));
      if (path.startsWith("/authc/cache/"))
      {
        if (!isSuperAdmin(username, password))
        {
          answer(exchange, path, name, 401, null, null);
          return;
        }
        authenticationCache.remove(name);
        answer(exchange, path, name, 200, "application/xml", xmlMapper.writeValueAsBytes(info));
        return;
      }
      if (info.isAuthenticated())
      {
        authenticationCache.add(username);
      }
      answer(exchange, path, username + " from " + token.path("ipAddress").asText(), 200, "application/xml", xmlMapper.writeValueAsBytes(info));
      return;
    }
    String authc = exchange.getRequestHeaders().getFirst("Authc");
    String[] credentials = authc == null ? new String[0] : new String(Base64.getDecoder().decode(authc)).split(":", 2);
    String[] user = users.get(name);
    if (credentials.length < 2 || !isSuperAdmin(credentials[0], credentials[1]))
    {
      answer(exchange, path, name, 401, null, null);
    }
    else if (path.equals("/ssl"))
    {
      answer(exchange, path, credentials[0], 200, "application/json", jsonMapper.writeValueAsBytes(sslEnabled));
    }
    else if (!path.startsWith("/authz/") && !path.startsWith("/users/"))
    {
      answer(exchange, path, name, 404, null, null);
    }
    else if (user == null)
    {
      answer(exchange, path, name, 204, null, null);
    }
    else if (path.startsWith("/authz/"))
    {
      LunaAuthorizationInfo authz = new LunaAuthorizationInfo();
      authz.setRoles(split(user[5]));
      authz.setPermissions(split(user[6]));
      authz.setSuperAdmin(Boolean.parseBoolean(user[3]));
      authz.setCredentialsId(Long.valueOf(user[4]));
      answer(exchange, path, name, 200, "application/json", jsonMapper.writeValueAsBytes(authz));
    }
    else
    {
      User userInfo = new User();
      userInfo.setUsername(name);
      userInfo.setEmail(user[2]);
      answer(exchange, path, name, 200, "application/json", jsonMapper.writeValueAsBytes(userInfo));
    }
  }

  private void answer(HttpExchange exchange, String path, String user, int status, String contentType, byte[] body) throws IOException
  {
    System.out.println(path + " " + user + " -> " + status + (body == null ? "" : " " + new String(body)));
    if (body == null)
    {
      exchange.sendResponseHeaders(status, -1);
    }
    else
    {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }
}
