/*
 * Holds the capability's single authtoken property. It is read from the property map on
 * construction, changed through a chained setter, and written back by asMap. Both entry points
 * pass the value through parseAuthtoken, which stores values that isEmpty accepts as null.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.telralix.nexus.pluginkit.support.capability.CapabilityConfigurationSupport;

import java.util.Map;

import org.jetbrains.annotations.NonNls;

/**
 * {@link SecureCentralCapability} configuration.
 */
public class SecureCentralCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String AUTHTOKEN = "authtoken";

  private String authtoken;

  /**
   * Constructor.
   */
  public SecureCentralCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    // A missing key yields null from the map, which parseAuthtoken also stores as null.
    this.authtoken = parseAuthtoken(properties.get(AUTHTOKEN));
  }

  public String getAuthtoken() {
    return authtoken;
  }

  public SecureCentralCapabilityConfiguration setAuthtoken(final String authtoken) {
    this.authtoken = parseAuthtoken(authtoken);
    return this;
  }

  private String parseAuthtoken(final String value) {
    if (isEmpty(value)) {
      return null;
    }
    return value;
  }

  @Override
  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    // A null token is stored as a null map value under "authtoken"; HashMap permits null values.
    props.put(AUTHTOKEN, authtoken);
    return props;
  }

  @Override
  public String toString() {
    //noinspection StringBufferReplaceableByString
    final StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append("{");
    sb.append("authtoken=").append(authtoken);
    sb.append('}');
    return sb.toString();
  }
}
