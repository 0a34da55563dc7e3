package com.telralix.central.secure.nexus.plugin.internal;

import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Fetches the authtoken, re-trying until it succeeds.
 */
public interface AuthtokenFetcher
    extends Lifecycle
{
  void setCallback(Callback callback);

  /**
   * Receives the outcome of each fetch attempt.
   */
  interface Callback
  {
    void onSuccess(String authtoken);

    void onFailure(Exception cause);
  }
}
