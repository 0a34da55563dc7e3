package com.telralix.nexus.pluginkit.support.sisu;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;

import org.sonatype.guice.bean.binders.ParameterKeys;
import org.sonatype.sisu.goodies.inject.ModuleSupport;

/**
 * Stand-in for the plug-in kit's configuration module (the kit is not served): the {@code prefix.*}
 * system properties reach the {@code ${prefix...:-default}} placeholders, merged with the host's
 * own settings. The type converters come with goodies-inject.
 */
public class ConfigurationPropertiesModule
    extends ModuleSupport
{
  private final String prefix;

  public ConfigurationPropertiesModule(final String prefix) {
    this.prefix = Preconditions.checkNotNull(prefix) + ".";
  }

  @Override
  protected void configure() {
    Properties system = System.getProperties();
    Map<String, String> properties = Maps.newHashMap();
    for (String key : system.stringPropertyNames()) {
      if (key.startsWith(prefix)) {
        properties.put(key, system.getProperty(key));
      }
    }
    log.debug("Properties: {}", properties);
    bind(ParameterKeys.PROPERTIES).toInstance(properties);
  }
}
