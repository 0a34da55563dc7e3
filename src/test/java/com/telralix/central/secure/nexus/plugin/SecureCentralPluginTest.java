/*
 * Runs the plugin inside the NexusHost container against a loopback HTTP server that answers as
 * the authtoken service. It then checks capability registration and validation, fetching with
 * retries, repository tracking and the client and configuration defaults. The server's answers are
 * steered through the volatile fields, which tests change between service starts while the server
 * thread reads them per request. Each test builds its own host through start, which sets the
 * system properties first, and await polls for the results of the asynchronous fetches.
 */
package com.telralix.central.secure.nexus.plugin;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;
import com.telralix.central.secure.nexus.plugin.internal.AuthtokenClientImpl;
import com.telralix.central.secure.nexus.plugin.internal.SecureCentralCapability;
import com.telralix.central.secure.nexus.plugin.internal.SecureCentralCapabilityConfiguration;
import com.telralix.central.secure.nexus.plugin.internal.SecureCentralCapabilityDescriptor;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.DefaultRemoteConnectionSettings;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import standin.NexusHost;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

/**
 * The plugin's jobs, wired as the stand-in host wires them, against a loopback Secure Central.
 */
public class SecureCentralPluginTest
{
  /**
   * Counts requests to the authtoken path only, so it measures fetch attempts and not pings.
   */
  private final AtomicInteger fetches = new AtomicInteger();

  private HttpServer server;

  /**
   * Response code for the authtoken path; every other path answers 200.
   */
  private volatile int status = 200;

  /**
   * Body sent to a request whose query is auth=ab12; the service treats anything but PONG as a
   * failed verification.
   */
  private volatile String pong = "PONG";

  /**
   * Read through the host's license lambda on each call, so reassigning it changes what later
   * fetches post.
   */
  private volatile byte[] license = {1, 2, 3};

  /**
   * Body of the last request to the authtoken path, compared with the license.
   */
  private volatile byte[] posted;

  private NexusHost host;

  @Before
  public void startServer() throws Exception {
    // Port 0 picks a free port; serviceUri reads the actual port back.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = pong.getBytes();
      int code = 200;
      // A fetch gets the token ab12 with the chosen status, while any other request gets pong only
      // when its query is exactly auth=ab12, and NO otherwise.
      if (exchange.getRequestURI().getPath().equals("/public/authtoken")) {
        fetches.incrementAndGet();
        posted = ByteStreams.toByteArray(exchange.getRequestBody());
        body = "ab12".getBytes();
        code = status;
      }
      else if (!"auth=ab12".equals(exchange.getRequestURI().getQuery())) {
        body = "NO".getBytes();
      }
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private SecureCentralService start(final String delay) throws Exception {
    // Set before the host is built, because the host's configuration module copies the matching
    // system properties while the container is configured.
    System.setProperty("central-secure.secureCentralServiceImpl.serviceUri", serviceUri());
    if (delay == null) {
      // Cleared so a value left by an earlier test does not apply and the service falls back to
      // its default delay.
      System.clearProperty("central-secure.authtokenFetcherImpl.delay");
    }
    else {
      System.setProperty("central-secure.authtokenFetcherImpl.delay", delay);
    }
    host = new NexusHost(() -> license);
    return host.lookup(SecureCentralService.class);
  }

  private String serviceUri() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  private static void await(final Callable<Boolean> condition) throws Exception {
    // Polls up to 100 times at 50 ms, about five seconds, then checks once more so that a timeout
    // fails the assertion.
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.call());
  }

  @Test
  public void bootAddsOneEnabledCapability() throws Exception {
    start("1s");
    host.loadCapabilities();
    // Loading twice must still leave a single capability.
    host.loadCapabilities();
    CapabilityRegistry registry = host.lookup(CapabilityRegistry.class);
    assertEquals(1, registry.getAll().size());
    CapabilityReference reference = registry.getAll().iterator().next();
    assertEquals(SecureCentralCapabilityDescriptor.TYPE, reference.context().type());
    assertTrue(reference.context().isEnabled());
  }

  @Test
  public void activationFollowsLicenseAndStartsService() throws Exception {
    SecureCentralService service = start("1s");
    host.loadCapabilities();
    host.started();
    CapabilityReference reference = host.lookup(CapabilityRegistry.class).getAll().iterator().next();
    // The licensing condition in this host is never satisfied, so the capability stays inactive
    // and its state names the license.
    assertFalse(reference.context().isActive());
    assertTrue(reference.context().stateDescription().contains("license is not valid"));

    for (int i = 0; i < 2; i++) {
      // The hooks are called directly, bypassing the unsatisfied condition; two cycles show that
      // the service restarts after passivation, with one fetch each, hence two in total.
      reference.capability().onActivate();
      await(() -> "ab12".equals(service.getAuthtoken()));
      reference.capability().onPassivate();
      assertNull(service.getAuthtoken());
    }
    assertEquals(2, fetches.get());
  }

  @Test
  public void capabilityTypeValidatesAuthtokenAndUniqueness() throws Exception {
    start("1s");
    CapabilityRegistry registry = host.lookup(CapabilityRegistry.class);
    // An authtoken of zz is rejected on add and on update, while ab12 passes update and an empty
    // map passes add.
    assertThrows(InvalidConfigurationException.class, () ->
        registry.add(SecureCentralCapabilityDescriptor.TYPE, false, null, ImmutableMap.of("authtoken", "zz")));
    CapabilityReference reference =
        registry.add(SecureCentralCapabilityDescriptor.TYPE, false, null, Collections.<String, String>emptyMap());
    // A second capability of the same type is refused even with properties that were accepted for
    // the first.
    assertThrows(InvalidConfigurationException.class, () ->
        registry.add(SecureCentralCapabilityDescriptor.TYPE, false, null, Collections.<String, String>emptyMap()));
    assertThrows(InvalidConfigurationException.class, () ->
        registry.update(reference.context().id(), false, null, ImmutableMap.of("authtoken", "zz")));
    registry.update(reference.context().id(), false, null, ImmutableMap.of("authtoken", "ab12"));
  }

  @Test
  public void fetchesVerifiedAuthtokenAndRetriesFailures() throws Exception {
    SecureCentralService service = start("1s");
    // With 500 on fetch and a one-second retry delay, at least two attempts fit in await's five
    // seconds, and the client's HttpResponseException is kept as the cause.
    status = 500;
    service.start();
    await(() -> fetches.get() >= 2 && service.getLastFailureCause() instanceof HttpResponseException);
    service.stop();

    status = 200;
    // The fetch now succeeds, but the ping body is not PONG, so verification fails and the fetcher
    // keeps retrying.
    pong = "PANG";
    fetches.set(0);
    service.start();
    await(() -> fetches.get() >= 2 && service.getLastFailureCause().getMessage().contains("verification failed"));
    service.stop();

    pong = "PONG";
    fetches.set(0);
    service.start();
    await(() -> "ab12".equals(service.getAuthtoken()));
    // Waiting longer than the one-second delay shows that a successful fetch is not repeated.
    Thread.sleep(1500);
    assertEquals(1, fetches.get());
    assertArrayEquals(license, posted);
    // onSuccess clears the cause left by the earlier phases.
    assertNull(service.getLastFailureCause());
    service.stop();

    // An empty license fails with IllegalArgumentException without reaching the server: fetches is
    // not reset, and it stays at the 1 left by the previous phase.
    license = new byte[0];
    service.start();
    await(() -> service.getLastFailureCause() instanceof IllegalArgumentException);
    assertEquals(1, fetches.get());
    service.stop();
  }

  @Test
  public void tracksProxyRepositoriesOfTheService() throws Exception {
    SecureCentralService service = start("1s");
    RepositoryRegistry repositories = host.lookup(RepositoryRegistry.class);
    ProxyRepository tracked = proxy("tracked", serviceUri() + "/maven2/");
    // Added before start, while the service is not yet subscribed to registry events, so the scan
    // in start finds it.
    repositories.addRepository(tracked);
    service.start();
    await(() -> service.getAuthtoken() != null);
    // Its remote URL lies outside the service URI, so the add event leaves it untracked and its
    // query string null.
    ProxyRepository other = proxy("other", "http://localhost:1/maven2/");
    repositories.addRepository(other);
    // The tracked proxy got the token when the fetch succeeded.
    assertEquals("auth=ab12", tracked.getRemoteConnectionSettings().getQueryString());
    assertNull(other.getRemoteConnectionSettings().getQueryString());

    SecureCentralCapability capability = host.lookup(SecureCentralCapability.class);
    // A context that reports itself active is enough for description to render readiness and the
    // tracked count.
    CapabilityContext context = mock(CapabilityContext.class);
    when(context.isActive()).thenReturn(true);
    capability.init(context);
    assertEquals("Ready: true, Tracked: 1", capability.description());

    // The remove event drops the proxy from tracking.
    repositories.removeRepository("tracked");
    assertEquals(0, service.getTrackedRepositories().size());
    service.stop();
    // After a restart, a failing fetch makes status include the failure message.
    status = 500;
    service.start();
    await(() -> service.getLastFailureCause() != null);
    assertTrue(capability.status().contains(service.getLastFailureCause().getMessage()));
    service.stop();
  }

  private static ProxyRepository proxy(final String id, final String remoteUrl) {
    ProxyRepository repository = mock(ProxyRepository.class);
    when(repository.getId()).thenReturn(id);
    when(repository.getRemoteUrl()).thenReturn(remoteUrl);
    // A real settings object, so setQueryString is stored and can be read back.
    when(repository.getRemoteConnectionSettings()).thenReturn(new DefaultRemoteConnectionSettings());
    return repository;
  }

  @Test
  public void fetchDelayDefaultsToOneMinute() throws Exception {
    SecureCentralService service = start(null);
    status = 500;
    service.start();
    await(() -> service.getLastFailureCause() != null);
    // Two seconds after the first failure no retry has happened, so the default delay is longer
    // than the one-second value used by the other tests.
    Thread.sleep(2000);
    assertEquals(1, fetches.get());
    service.stop();
  }

  @Test
  public void baseUriAndAuthtokenRules() {
    AuthtokenClientImpl client = new AuthtokenClientImpl(mock(Hc4Provider.class));
    client.setBaseUri(URI.create("http://localhost/api"));
    // A base URI without a trailing slash gets one added.
    assertEquals(URI.create("http://localhost/api/"), client.getBaseUri());
    // An empty authtoken property reads back as null.
    assertNull(new SecureCentralCapabilityConfiguration(ImmutableMap.of("authtoken", "")).getAuthtoken());
  }
}
