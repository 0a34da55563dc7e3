/*
 * Sends plain-text HTTP requests to an authtoken service whose root is set through setBaseUri.
 * getAuthtoken posts raw license bytes to "public/authtoken", and ping sends a token as the "auth"
 * query parameter to "ping". Both build their target by appending a relative path to the base URI,
 * and both go through requestString, which returns the body on status 200 and otherwise drains the
 * body and throws. setBaseUri must be called before either request, because location reads baseUri
 * directly. close drops the client, after which both requests fail their state check.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * {@link AuthtokenClient} implementation.
 */
@Named
public class AuthtokenClientImpl
    extends ComponentSupport
    implements AuthtokenClient
{
  private HttpClient client;

  private URI baseUri;

  /**
   * Constructor.
   */
  @Inject
  public AuthtokenClientImpl(final Hc4Provider clientProvider) {
    Preconditions.checkNotNull(clientProvider);
    // One HttpClient is created per instance and kept until close.
    client = clientProvider.createHttpClient();
  }

  @Override
  public URI getBaseUri() {
    return baseUri;
  }

  @Override
  public void setBaseUri(final URI baseUri) {
    Preconditions.checkNotNull(baseUri);
    // Make sure baseUri ends with a slash, as its our base we should always format it properly
    if (!baseUri.toASCIIString().endsWith("/")) {
      // The trailing slash keeps location's plain string concatenation correct: a base ending in
      // "/api" becomes "/api/", so "ping" resolves to "/api/ping" rather than "/apiping".
      this.baseUri = URI.create(baseUri.toASCIIString() + "/");
    }
    else {
      this.baseUri = baseUri;
    }
  }

  @Override
  public void close() {
    if (client != null) {
      // Only the reference is cleared; ping and getAuthtoken then throw IllegalStateException from
      // their checkState.
      client = null;
    }
  }

  private URI location(final String path) {
    return URI.create(baseUri.toASCIIString() + path);
  }

  private URI location(final String path, final String query) {
    // The query is appended exactly as given, so callers pass an already formed pair such as
    // ping's "auth=<token>".
    return URI.create(baseUri.toASCIIString() + path + "?" + query);
  }

  private String requestString(final HttpUriRequest request) throws IOException {
    request.setHeader(HttpHeaders.ACCEPT, "text/plain");

    HttpResponse response = client.execute(request);
    StatusLine status = response.getStatusLine();
    HttpEntity entity = response.getEntity();

    if (status.getStatusCode() == HttpStatus.SC_OK) {
      return EntityUtils.toString(entity);
    }
    else {
      // Consuming the entity before throwing lets HttpClient release the connection, so a run of
      // failing requests does not hold connections open.
      EntityUtils.consume(entity);
      throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
    }
  }

  @Override
  public String ping(final String authtoken) throws Exception {
    Preconditions.checkNotNull(authtoken);
    Preconditions.checkState(client != null);

    // Builds "<base>ping?auth=<authtoken>"; the body is returned as is, and the caller decides
    // whether it means success.
    HttpGet request = new HttpGet(location("ping", String.format("%s=%s", "auth", authtoken)));
    return requestString(request);
  }

  @Override
  public String getAuthtoken(final byte[] license) throws Exception {
    Preconditions.checkNotNull(license);
    // An empty license is rejected before any network call is made.
    Preconditions.checkArgument(license.length != 0);
    Preconditions.checkState(client != null);

    HttpPost request = new HttpPost(location("public/authtoken"));
    ByteArrayEntity entity = new ByteArrayEntity(license);
    entity.setContentType("application/octet-stream");
    request.setEntity(entity);

    return requestString(request);
  }
}
