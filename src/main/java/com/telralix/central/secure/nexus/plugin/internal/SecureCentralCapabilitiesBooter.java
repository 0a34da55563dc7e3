/*
 * At boot, adds the Secure Central capability to the registry when one is not already present, so
 * the service can run without manual setup.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityBooterSupport;

/**
 * {@link SecureCentralCapability} booter.
 */
@Named
@Singleton
public class SecureCentralCapabilitiesBooter
    extends CapabilityBooterSupport
{
  @Override
  protected void boot(final CapabilityRegistry registry) throws Exception {
    // Passes true to create it enabled, with null notes and null properties, so it starts with no
    // authtoken set.
    maybeAddCapability(registry, SecureCentralCapabilityDescriptor.TYPE, true, null, null);
  }
}
