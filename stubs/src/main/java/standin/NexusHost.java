/*
 * Boots the plugin in a Guice container with the capabilities framework, binding the host services
 * to simpler versions; the places where these act otherwise than Nexus are noted where they are
 * bound.
 */
package standin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.telralix.central.secure.nexus.plugin.SecureCentralPlugin;

import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.sonatype.guice.bean.binders.SpaceModule;
import org.sonatype.guice.bean.binders.WireModule;
import org.sonatype.guice.bean.locators.BeanLocator;
import org.sonatype.guice.bean.reflect.URLClassSpace;
import org.sonatype.inject.BeanEntry;
import org.sonatype.licensing.product.util.LicenseContent;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.nexus.configuration.ConfigurationIdGenerator;
import org.sonatype.nexus.configuration.DefaultConfigurationIdGenerator;
import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptor;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.internal.DefaultCapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.internal.storage.CapabilityStorage;
import org.sonatype.nexus.plugins.capabilities.internal.storage.CapabilityStorageItem;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventRemove;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * Stand-in for the Nexus host, which is not rebuilt here: builds the Sisu container over the
 * plugin and the real capabilities framework, binding only what Nexus itself provides, registers
 * the event bus managed components, loads the capability registry and shows what an admin sees.
 */
public class NexusHost
{
  private static final String INDEX = "META-INF/sisu/javax.inject.Named";

  private final BeanLocator locator;

  public NexusHost(final LicenseContent licenseContent) throws Exception {
    // every class path root holding a Sisu index; JDK 9+ class loaders do not list their URLs
    ClassLoader loader = NexusHost.class.getClassLoader();
    List<URL> roots = Lists.newArrayList();
    for (URL index : Collections.list(loader.getResources(INDEX))) {
      String root = index.toString().substring(0, index.toString().length() - INDEX.length());
      roots.add(new URL(root.startsWith("jar:") ? root.substring(4, root.length() - 2) : root));
    }
    locator = Guice.createInjector(new WireModule(new AbstractModule()
    {
      @Override
      protected void configure() {
        // Capabilities live only in this map and are lost when the host goes away, whereas Nexus
        // keeps them in its configuration storage.
        bind(CapabilityStorage.class).toInstance(new MemoryCapabilityStorage());
        bind(ConfigurationIdGenerator.class).to(DefaultConfigurationIdGenerator.class);
        bind(RepositoryRegistry.class).to(MapRepositoryRegistry.class).in(Singleton.class);
        bind(LicenseContent.class).toInstance(licenseContent);
        bind(Hc4Provider.class).toInstance(new Hc4Provider()
        {
          @Override
          public HttpClient createHttpClient() {
            return new DefaultHttpClient();
          }

          @Override
          public HttpClient createHttpClient(final RemoteStorageContext context) {
            // The remote storage context is ignored, so its proxy, timeout and authentication
            // settings never reach the client, unlike the Nexus provider, which applies them.
            return createHttpClient();
          }
        });
      }
    }, new SpaceModule(new URLClassSpace(loader, roots.toArray(new URL[roots.size()]))))).getInstance(BeanLocator.class);

    EventBus eventBus = lookup(EventBus.class);
    for (BeanEntry<Annotation, Object> entry : locator.locate(Key.get(Object.class))) {
      if (entry.getImplementationClass().isAnnotationPresent(EventBus.Managed.class)) {
        eventBus.register(entry.getValue());
      }
    }
  }

  public <T> T lookup(final Class<T> type) {
    return locator.locate(Key.get(type)).iterator().next().getValue();
  }

  /**
   * Loads the capability registry, as Nexus does once initialized.
   */
  public void loadCapabilities() throws Exception {
    lookup(DefaultCapabilityRegistry.class).load();
  }

  public void started() {
    lookup(EventBus.class).post(new NexusStartedEvent(this));
  }

  public static void main(final String[] args) throws Exception {
    // no license is installed in this host
    NexusHost host = new NexusHost(new LicenseContent()
    {
      @Override
      public byte[] raw() {
        return null;
      }
    });
    host.loadCapabilities();
    host.started();

    System.out.println("Plugin: " + host.lookup(SecureCentralPlugin.class));
    for (CapabilityReference reference : host.lookup(CapabilityRegistry.class).getAll()) {
      CapabilityDescriptor descriptor = reference.context().descriptor();
      System.out.println("Capability: " + descriptor.type() + " (" + descriptor.name() + ")");
      System.out.println("About: " + descriptor.about());
      System.out.println("Enabled: " + reference.context().isEnabled() + ", Active: " + reference.context().isActive());
      System.out.println("State: " + reference.context().stateDescription());
      System.out.println("Description: " + reference.capability().description());
      System.out.println("Status: " + reference.capability().status());
    }
  }

  private static class MemoryCapabilityStorage
      implements CapabilityStorage
  {
    private final Map<CapabilityIdentity, CapabilityStorageItem> items = Maps.newConcurrentMap();

    @Override
    public void add(final CapabilityStorageItem item) {
      items.put(item.id(), item);
    }

    @Override
    public boolean update(final CapabilityStorageItem item) {
      return items.containsKey(item.id()) && items.put(item.id(), item) != null;
    }

    @Override
    public boolean remove(final CapabilityIdentity id) {
      return items.remove(id) != null;
    }

    @Override
    public Collection<CapabilityStorageItem> getAll() {
      return Lists.newArrayList(items.values());
    }
  }

  /**
   * Repositories by id, posting the registry events as Nexus does.
   */
  public static class MapRepositoryRegistry
      implements RepositoryRegistry
  {
    private final Map<String, Repository> repositories = Maps.newConcurrentMap();

    private final EventBus eventBus;

    @Inject
    public MapRepositoryRegistry(final EventBus eventBus) {
      this.eventBus = eventBus;
    }

    @Override
    public void addRepository(final Repository repository) {
      repositories.put(repository.getId(), repository);
      eventBus.post(new RepositoryRegistryEventAdd(this, repository));
    }

    @Override
    public void removeRepository(final String id) throws NoSuchRepositoryException {
      eventBus.post(new RepositoryRegistryEventRemove(this, getRepository(id)));
      removeRepositorySilently(id);
    }

    @Override
    public void removeRepositorySilently(final String id) throws NoSuchRepositoryException {
      repositories.remove(getRepository(id).getId());
    }

    @Override
    public List<Repository> getRepositories() {
      return Lists.newArrayList(repositories.values());
    }

    @Override
    public <T> List<T> getRepositoriesWithFacet(final Class<T> facet) {
      List<T> result = Lists.newArrayList();
      for (Repository repository : repositories.values()) {
        if (facet.isInstance(repository)) {
          result.add(facet.cast(repository));
        }
      }
      return result;
    }

    @Override
    public Repository getRepository(final String id) throws NoSuchRepositoryException {
      Repository repository = repositories.get(id);
      if (repository == null) {
        throw new NoSuchRepositoryException(id);
      }
      return repository;
    }

    @Override
    public <T> T getRepositoryWithFacet(final String id, final Class<T> facet) throws NoSuchRepositoryException {
      return facet.cast(getRepository(id));
    }

    @Override
    public boolean repositoryIdExists(final String id) {
      return repositories.containsKey(id);
    }

    @Override
    public List<String> getGroupsOfRepository(final String id) {
      // Always empty: no repository belongs to a group here, whereas Nexus lists the groups that
      // contain the repository.
      return Collections.emptyList();
    }

    @Override
    public List<GroupRepository> getGroupsOfRepository(final Repository repository) {
      return Collections.emptyList();
    }
  }
}
