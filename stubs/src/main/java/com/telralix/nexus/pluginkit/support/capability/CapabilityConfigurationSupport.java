package com.telralix.nexus.pluginkit.support.capability;

import com.google.common.base.Strings;

import java.util.Map;

/**
 * Stand-in for the plug-in kit's capability configuration support (the kit is not served).
 */
public abstract class CapabilityConfigurationSupport
{
  /**
   * The configuration as capability properties.
   */
  public abstract Map<String, String> asMap();

  protected boolean isEmpty(final String value) {
    return Strings.isNullOrEmpty(value);
  }
}
