package com.telralix.central.secure.nexus.plugin;

import java.net.URI;
import java.util.Collection;

import org.sonatype.nexus.proxy.repository.ProxyRepository;

/**
 * Secure Central service.
 */
public interface SecureCentralService
{
  URI getServiceUri();

  void start() throws Exception;

  void stop() throws Exception;

  /**
   * The authtoken, or {@code null} while none is held.
   */
  String getAuthtoken();

  /**
   * Proxy repositories which point at the service.
   */
  Collection<ProxyRepository> getTrackedRepositories();

  /**
   * The cause of the last failed fetch, or {@code null}.
   */
  Exception getLastFailureCause();
}
