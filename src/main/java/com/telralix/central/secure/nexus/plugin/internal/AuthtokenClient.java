package com.telralix.central.secure.nexus.plugin.internal;

import java.net.URI;

/**
 * Secure Central authtoken client.
 */
public interface AuthtokenClient
{
  URI getBaseUri();

  void setBaseUri(URI baseUri);

  void close();

  /**
   * Verifies the authtoken; the service answers "PONG" for a valid one.
   */
  String ping(String authtoken) throws Exception;

  /**
   * Fetches the authtoken granted to the given license.
   */
  String getAuthtoken(byte[] license) throws Exception;
}
