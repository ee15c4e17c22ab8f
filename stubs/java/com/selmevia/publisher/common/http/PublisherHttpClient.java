package com.selmevia.publisher.common.http;

import org.apache.http.client.HttpClient;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the maker's PublisherHttpClient, which no registry serves: it hands each
 * RestTemplate the Apache HttpClient it was built with.
 */
public class PublisherHttpClient
{
  private final HttpClient httpClient;

  public PublisherHttpClient(HttpClient httpClient)
  {
    this.httpClient = httpClient;
  }

  protected RestTemplate createRestTemplate()
  {
    return new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
  }
}
