/*
 * Keeps the Secure Central authtoken and puts it on every proxy repository whose remote URL starts
 * with the service URI. start creates the fetcher once, subscribes to registry events, scans the
 * repositories already registered and then starts fetching. The fetcher reports each attempt back
 * through onSuccess and onFailure. The token, the last failure and the map of tracked proxies are
 * shared between these callbacks, the event handlers and the getters, so they are volatile or
 * concurrent.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.telralix.central.secure.nexus.plugin.SecureCentralPlugin;
import com.telralix.central.secure.nexus.plugin.SecureCentralService;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventRemove;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * {@link SecureCentralService} implementation.
 */
@Named
@Singleton
public class SecureCentralServiceImpl
    extends ComponentSupport
    implements SecureCentralService, AuthtokenFetcher.Callback
{
  /**
   * Evaluates to "${central-secure.secureCentralServiceImpl".
   */
  private static final String CPREFIX = SecureCentralPlugin.CONFIG_PREFIX + ".secureCentralServiceImpl";

  private final URI serviceUri;

  private final Provider<AuthtokenFetcher> authtokenFetcherProvider;

  private final RepositoryRegistry repositoryRegistry;

  private final EventBus eventBus;

  /**
   * Keyed by repository id, so tracking the same repository again replaces its entry; values() is
   * a live view, so getTrackedRepositories reflects later adds and removes.
   */
  private final Map<String, ProxyRepository> trackedRepositories = Maps.newConcurrentMap();

  /**
   * Created on the first start and reused by later starts; only start and stop touch it, and both
   * are synchronized.
   */
  private AuthtokenFetcher authtokenFetcher;

  /**
   * Null until the first successful fetch, and null again after stop.
   */
  private volatile String authtoken;

  /**
   * Set by each failed attempt and cleared by a success; stop leaves it as it is.
   */
  private volatile Exception lastFailureCause;

  /**
   * The service URI comes from the serviceUri key under CPREFIX, and the text after :- is used
   * when that key is not set.
   */
  @Inject
  public SecureCentralServiceImpl(
      final @Named(CPREFIX + ".serviceUri:-https://secure.central.telralix.com/}") URI serviceUri,
      final Provider<AuthtokenFetcher> authtokenFetcherProvider,
      final RepositoryRegistry repositoryRegistry,
      final EventBus eventBus)
  {
    this.serviceUri = Preconditions.checkNotNull(serviceUri);
    this.authtokenFetcherProvider = Preconditions.checkNotNull(authtokenFetcherProvider);
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
    this.eventBus = Preconditions.checkNotNull(eventBus);
    log.debug("Service URI: {}", serviceUri);
  }

  @Override
  public URI getServiceUri() {
    return serviceUri;
  }

  @Override
  public String getAuthtoken() {
    return authtoken;
  }

  @Override
  public Collection<ProxyRepository> getTrackedRepositories() {
    return trackedRepositories.values();
  }

  @Override
  public Exception getLastFailureCause() {
    return lastFailureCause;
  }

  /**
   * The fetcher is created on first start, as it needs this service to be constructed.
   */
  @Override
  public synchronized void start() throws Exception {
    if (authtokenFetcher == null) {
      authtokenFetcher = authtokenFetcherProvider.get();
      authtokenFetcher.setCallback(this);
    }
    // Subscribed before the scan so a repository added during it is not missed; a repository seen
    // both by the scan and by an event is stored once under its id.
    eventBus.register(this);
    for (Repository repository : repositoryRegistry.getRepositories()) {
      track(repository);
    }
    authtokenFetcher.start();
  }

  @Override
  public synchronized void stop() throws Exception {
    // The token is dropped after fetching stops, so getAuthtoken returns null until the next
    // success.
    authtokenFetcher.stop();
    eventBus.unregister(this);
    trackedRepositories.clear();
    authtoken = null;
  }

  @Override
  public void onSuccess(final String authtoken) {
    // The token is written before the loop, and track stores a proxy before it reads the token, so
    // a proxy added during a success still gets the token from one side or the other.
    this.authtoken = authtoken;
    lastFailureCause = null;
    for (ProxyRepository repository : trackedRepositories.values()) {
      applyAuthtoken(repository);
    }
  }

  @Override
  public void onFailure(final Exception cause) {
    lastFailureCause = cause;
  }

  @Subscribe
  public void on(final RepositoryRegistryEventAdd event) {
    track(event.getRepository());
  }

  @Subscribe
  public void on(final RepositoryRegistryEventRemove event) {
    // Removing an id that is not tracked does nothing.
    trackedRepositories.remove(event.getRepository().getId());
  }

  /**
   * Tracks proxy repositories whose remote URL is under the service URI.
   */
  private void track(final Repository repository) {
    if (repository instanceof ProxyRepository) {
      ProxyRepository proxy = (ProxyRepository) repository;
      String remoteUrl = proxy.getRemoteUrl();
      if (remoteUrl != null && remoteUrl.startsWith(serviceUri.toString())) {
        log.debug("Tracking: {}", proxy.getId());
        trackedRepositories.put(proxy.getId(), proxy);
        // Applied at once when a token is already held; otherwise the next onSuccess applies it.
        applyAuthtoken(proxy);
      }
    }
  }

  /**
   * Sends the authtoken as the "auth" query parameter, as {@link AuthtokenClientImpl#ping} does.
   */
  private void applyAuthtoken(final ProxyRepository repository) {
    // Read once so the null check and the query string use the same value even if stop or
    // onSuccess changes the field meanwhile.
    String current = authtoken;
    if (current != null) {
      // Replaces the whole query string with a single pair, for example auth=ab12.
      repository.getRemoteConnectionSettings().setQueryString(String.format("%s=%s", "auth", current));
    }
  }
}
