/*
 * Ties the Secure Central service to a Nexus capability. The service starts when the capability
 * activates and stops when it passivates. Activation waits until an RSA high-strength cipher key
 * is available, the feature license is valid, Nexus is active, and no update of the capability is
 * in progress. While active, the capability renders a short description of readiness and tracked
 * repository count, and a status page from a Velocity template fed with the service and its last
 * failure. Removal only logs a warning.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;
import com.telralix.central.secure.nexus.plugin.SecureCentralService;
import com.telralix.nexus.pluginkit.support.capability.CapabilitySupport;
import com.telralix.nexus.pluginkit.support.capability.TemplateParameters;
import com.telralix.nexus.pluginkit.support.capability.TemplateThrowableAdapter;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * {@link SecureCentralCapabilityConfiguration} support.
 */
@Named(SecureCentralCapabilityDescriptor.TYPE_ID)
public class SecureCentralCapability
    extends CapabilitySupport<SecureCentralCapabilityConfiguration>
{
  private static final Messages messages =
      I18N.create(Messages.class);

  /**
   * This feature is the licence checked in activationCondition.
   */
  private final SecureCentralFeature feature;

  private final SecureCentralService service;

  @Inject
  public SecureCentralCapability(final SecureCentralFeature feature,
                                 final SecureCentralService service)
  {
    this.feature = Preconditions.checkNotNull(feature);
    this.service = Preconditions.checkNotNull(service);
  }

  @Override
  protected SecureCentralCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new SecureCentralCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final SecureCentralCapabilityConfiguration config) throws Exception {
    // The service's lifecycle follows activation, so losing any activation condition stops the
    // service through onPassivate.
    service.start();
  }

  @Override
  protected void onPassivate(final SecureCentralCapabilityConfiguration config) throws Exception {
    service.stop();
  }

  @Override
  protected void onRemove(final SecureCentralCapabilityConfiguration config) throws Exception {
    // The warning uses the descriptor's display name, for example "The 'Secure Central' capability
    // is required...".
    log.warn(messages.removalWarning(context().descriptor().name()));
  }

  /**
   * Satisfy strict activation preconditions like:
   *
   * <ul>
   * <li>High strength RSA cipher keys are available</li>
   * <li>We have a valid feature license</li>
   * <li>Nexus is running</li>
   * <li>Capability is passivated during update</li>
   * </ul>
   */
  @Override
  public Condition activationCondition() {
    // All four conditions are joined with and, so any one becoming false passivates the
    // capability.
    return conditions().logical().and(
        cryptoConditions().highStrengthCipherKey("RSA"),
        licensingConditions().licenseIsValid(feature),
        conditions().nexus().active(),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  @Override
  protected String renderDescription() throws Exception {
    if (context().isActive()) {
      // For example, a token that is set plus three tracked repositories renders "Ready: true,
      // Tracked: 3".
      return messages.description(service.getAuthtoken() != null, service.getTrackedRepositories().size());
    }
    // An inactive capability returns null for its description.
    return null;
  }

  @Override
  protected String renderStatus() throws Exception {
    if (context().isActive()) {
      return render("central-secure-status.vm", new TemplateParameters()
          .set("service", service)
          .set("lastFailureCause", service.getLastFailureCause() != null ?
              new TemplateThrowableAdapter(service.getLastFailureCause()) : null)
          .get());
    }
    return null;
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Ready: %s, Tracked: %s")
    String description(final boolean ready, final int trackedRepositories);

    @DefaultMessage("The '%s' capability is required for secure.central proxy repositories to function and should not be removed")
    String removalWarning(final String capabilityName);
  }
}
