/*
 * Obtains an authtoken for the installed license in the background and reports each outcome to one
 * Callback. Starting the lifecycle requires setCallback to have been called first, and then
 * launches a periodic thread. Each run creates a fresh client pointed at the service URI, posts
 * the raw license bytes, confirms the returned token with a ping that must answer "PONG", and
 * closes the client. On success the thread is cancelled and onSuccess is called; on any failure
 * the error is logged and passed to onFailure, and the thread pauses for the configured delay
 * before trying again. Stopping cancels and clears the thread.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;
import com.telralix.central.secure.nexus.plugin.SecureCentralPlugin;
import com.telralix.central.secure.nexus.plugin.SecureCentralService;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.licensing.product.util.LicenseContent;
import org.sonatype.sisu.goodies.common.Time;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;
import org.sonatype.sisu.goodies.thread.PeriodicThreadSupport;

/**
 * {@link AuthtokenFetcher} implementation
 */
@Named
public class AuthtokenFetcherImpl
    extends LifecycleSupport
    implements AuthtokenFetcher
{
  /**
   * With CONFIG_PREFIX "${central-secure", the delay is injected from
   * "${central-secure.authtokenFetcherImpl.delay:-1min}", which falls back to one minute when the
   * property is unset.
   */
  private static final String CPREFIX = SecureCentralPlugin.CONFIG_PREFIX + ".authtokenFetcherImpl";

  /**
   * A provider is used so that createClient can obtain a client for each attempt, and each client
   * is closed after its attempt.
   */
  private final Provider<AuthtokenClient> authtokenClientProvider;

  private final URI serviceUri;

  private final LicenseContent licenseContent;

  private final Time delay;

  private Callback callback;

  private PeriodicThreadSupport task;

  @Inject
  public AuthtokenFetcherImpl(final SecureCentralService service,
                              final Provider<AuthtokenClient> authtokenClientProvider,
                              final LicenseContent licenseContent,
                              final @Named(CPREFIX + ".delay:-1min}") Time delay)
  {
    this.authtokenClientProvider = Preconditions.checkNotNull(authtokenClientProvider);
    this.licenseContent = Preconditions.checkNotNull(licenseContent);
    this.delay = Preconditions.checkNotNull(delay);
    log.debug("Delay: {}", delay);

    // The service URI is read once here and reused for every client this fetcher creates.
    this.serviceUri = service.getServiceUri();
    log.debug("Service URI: {}", serviceUri);
  }

  @Override
  public void setCallback(final Callback callback) {
    // The callback may be set only once; a second call throws IllegalStateException, even with the
    // same callback.
    Preconditions.checkState(this.callback == null);
    this.callback = Preconditions.checkNotNull(callback);
  }

  private Callback getCallback() {
    Preconditions.checkState(callback != null);
    return callback;
  }

  private AuthtokenClient createClient() {
    AuthtokenClient client = authtokenClientProvider.get();
    client.setBaseUri(serviceUri);
    return client;
  }

  @Override
  protected void doStart() throws Exception {
    // validate the callback is available
    getCallback();

    // Setup a task to re-try on failure later
    task = new PeriodicThreadSupport()
    {
      {
        // Gives the retry thread a recognizable name that is derived from this class.
        setName(nameOf(AuthtokenFetcherImpl.class, "-task"));
      }

      @Override
      protected void doTask() throws Exception {
        // TODO: Should probably setup client once for this tasks lifetime
        AuthtokenClient client = createClient();
        try {
          fetchAuthtoken(client);
        }
        finally {
          // The finally block closes the client after every attempt, whether it succeeded or
          // threw.
          client.close();
        }
      }

      @Override
      protected void doContinue() throws Exception {
        // The pause between iterations sets the retry interval after a failed attempt.
        pause(delay);
      }
    };
    task.start();
  }

  @Override
  protected void doStop() throws Exception {
    if (task != null) {
      // Clearing the reference after cancel lets a later doStart create a new thread.
      task.cancel();
      task = null;
    }
  }

  private byte[] getLicenseRawBytes() {
    byte[] bytes = licenseContent.raw();
    // These checks throw exceptions that fetchAuthtoken's catch turns into an onFailure call and a
    // later retry.
    Preconditions.checkNotNull(bytes, "License content missing");
    Preconditions.checkArgument(bytes.length != 0, "License content empty");
    if (log.isTraceEnabled()) {
      log.trace("License: {} bytes", bytes.length);
    }
    return bytes;
  }

  private void fetchAuthtoken(final AuthtokenClient client) throws Exception {
    try {
      log.debug("Attempting to fetch authtoken");
      String authtoken = client.getAuthtoken(getLicenseRawBytes());
      log.debug("Authtoken received");

      // The token is validated before the task is cancelled, so a token the service rejects keeps
      // the retries going.
      validate(client, authtoken);

      // Cancel task on success
      if (task != null) {
        // Cancelling before onSuccess stops further fetch attempts once a verified token is in
        // hand.
        task.cancel();
      }

      getCallback().onSuccess(authtoken);
    }

    catch (Exception e) {
      log.warn("Failed to fetch authtoken", e);
      // This is called once per failed attempt, so across retries a callback can receive several
      // failures before a success.
      getCallback().onFailure(e);
    }
  }

  private void validate(final AuthtokenClient client, final String authtoken) throws Exception {
    String result = client.ping(authtoken);
    // The comparison is exact and case-sensitive, and a null result also fails.
    if (!"PONG".equals(result)) {
      throw new RuntimeException("Authtoken verification failed; result: " + result);
    }
  }
}
