package com.telralix.nexus.pluginkit.support;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the plug-in kit's plugin identity (the kit is not served): the plugin's coordinates,
 * with the version Maven recorded in the plugin's {@code pom.properties} where present.
 */
public class PluginIdentity
{
  private final String coordinates;

  public PluginIdentity(final String groupId, final String artifactId) throws Exception {
    Properties properties = new Properties();
    InputStream input = getClass().getResourceAsStream(
        String.format("/META-INF/maven/%s/%s/pom.properties", groupId, artifactId));
    if (input != null) {
      try {
        properties.load(input);
      }
      finally {
        input.close();
      }
    }
    coordinates = String.format("%s:%s:%s", groupId, artifactId, properties.getProperty("version", "unknown"));
  }

  @Override
  public String toString() {
    return coordinates;
  }
}
