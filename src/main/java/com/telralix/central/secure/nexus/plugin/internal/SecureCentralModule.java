/*
 * Guice module that installs ConfigurationPropertiesModule for the "central-secure" prefix, the
 * same prefix that begins the "${central-secure..." property names used for injected settings such
 * as the fetcher's delay.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.telralix.central.secure.nexus.plugin.SecureCentralPlugin;
import com.telralix.nexus.pluginkit.support.sisu.ConfigurationPropertiesModule;

import javax.inject.Named;

import org.sonatype.sisu.goodies.inject.ModuleSupport;

/**
 * SecureCentral module.
 */
@Named
public class SecureCentralModule
    extends ModuleSupport
{
  @Override
  protected void configure() {
    install(new ConfigurationPropertiesModule(SecureCentralPlugin.ID_PREFIX));
  }
}
