package com.telralix.central.secure.nexus.plugin;

import com.telralix.nexus.pluginkit.support.PluginIdentity;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NonNls;
import org.sonatype.inject.EagerSingleton;

/**
 * Secure Central plugin.
 */
@Named
@EagerSingleton
public class SecureCentralPlugin
    extends PluginIdentity
{
  /**
   * Prefix for plugin IDs (eg. settings, authentication, etc).
   */
  @NonNls
  public static final String ID_PREFIX = "central-secure";

  /**
   * Plugin @{code groupId}.
   *
   * Make sure to update this if Nexus plugin coordinates change.
   */
  @NonNls
  public static final String GROUP_ID = "com.telralix.central.secure";

  /**
   * Plugin {@code artifactId}.
   *
   * Make sure to update this if Nexus plugin coordinates change.
   */
  @NonNls
  public static final String ARTIFACT_ID = "central-secure-nexus-plugin";

  /**
   * Prefix for properties.
   */
  @NonNls
  public static final String CONFIG_PREFIX = "${" + ID_PREFIX;

  /**
   * Prefix for REST endpoints.
   */
  @NonNls
  public static final String REST_PREFIX = "/" + ID_PREFIX;

  /**
   * Prefix for permissions.
   */
  @NonNls
  public static final String PERMISSION_PREFIX = "nexus:" + ID_PREFIX + ":";

  /**
   * Plugin constructor.
   */
  @Inject
  public SecureCentralPlugin() throws Exception {
    // The identity comes from the coordinate constants, so GROUP_ID and ARTIFACT_ID must match the
    // plugin's real coordinates. Every derived prefix reuses ID_PREFIX; for example, CONFIG_PREFIX
    // is "${central-secure", left open so callers can append a key and default and then close the
    // brace.
    super(GROUP_ID, ARTIFACT_ID);
  }
}
