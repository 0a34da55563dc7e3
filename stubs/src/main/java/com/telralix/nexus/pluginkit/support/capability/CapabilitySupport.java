/*
 * Runs each lifecycle hook with a configuration built fresh from the context's properties, and
 * supplies conditions whose state is fixed when they are created. The license condition here is
 * never satisfied, even when a license is installed, whereas the plug-in kit's condition checks
 * the license.
 */
package com.telralix.nexus.pluginkit.support.capability;

import com.google.common.base.Throwables;

import java.util.Map;

import javax.crypto.Cipher;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.support.condition.ConditionSupport;
import org.sonatype.nexus.plugins.capabilities.support.condition.Conditions;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateEngine;

/**
 * Stand-in for the plug-in kit's capability support (the kit is not served): a capability with a
 * typed configuration, rendered description and status, and the kit's conditions. Helpers arrive by
 * member injection.
 */
public abstract class CapabilitySupport<C extends CapabilityConfigurationSupport>
    extends org.sonatype.nexus.plugins.capabilities.support.CapabilitySupport
{
  private static final Messages messages =
      I18N.create(Messages.class);

  protected final Logger log = getLogger();

  @Inject
  private Conditions conditions;

  @Inject
  private EventBus eventBus;

  @Inject
  private TemplateEngine templateEngine;

  protected abstract C createConfig(Map<String, String> properties);

  private C config() {
    return createConfig(context().properties());
  }

  @Override
  public void onActivate() throws Exception {
    onActivate(config());
  }

  @Override
  public void onPassivate() throws Exception {
    onPassivate(config());
  }

  @Override
  public void onRemove() throws Exception {
    onRemove(config());
  }

  protected void onActivate(final C config) throws Exception {
  }

  protected void onPassivate(final C config) throws Exception {
  }

  protected void onRemove(final C config) throws Exception {
  }

  @Override
  public String description() {
    try {
      return renderDescription();
    }
    catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public String status() {
    try {
      return renderStatus();
    }
    catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  protected String renderDescription() throws Exception {
    return null;
  }

  protected String renderStatus() throws Exception {
    return null;
  }

  /**
   * Renders a template which lies next to the concrete capability class.
   */
  protected String render(final String template, final Map<String, Object> parameters) {
    return templateEngine.render(this, getClass().getResource(template), parameters);
  }

  protected Conditions conditions() {
    return conditions;
  }

  protected CryptoConditions cryptoConditions() {
    return new CryptoConditions();
  }

  protected LicensingConditions licensingConditions() {
    return new LicensingConditions();
  }

  protected class CryptoConditions
  {
    /**
     * Satisfied when the JVM allows keys of unlimited length for the algorithm.
     */
    public Condition highStrengthCipherKey(final String algorithm) {
      try {
        boolean available = Cipher.getMaxAllowedKeyLength(algorithm) == Integer.MAX_VALUE;
        return new FixedCondition(eventBus, available, available ?
            messages.cipherKeyAvailable(algorithm) : messages.cipherKeyUnavailable(algorithm));
      }
      catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }
  }

  protected class LicensingConditions
  {
    /**
     * Never satisfied: the licensing library is not served, so no license is valid here.
     */
    public Condition licenseIsValid(final AbstractFeature feature) {
      return new FixedCondition(eventBus, false, messages.licenseInvalid(feature.getName()));
    }
  }

  /**
   * A condition whose state is known when it is created.
   */
  private static class FixedCondition
      extends ConditionSupport
  {
    private final String explanation;

    FixedCondition(final EventBus eventBus, final boolean satisfied, final String explanation) {
      super(eventBus, satisfied);
      this.explanation = explanation;
    }

    /**
     * Binding does nothing here, so the condition never changes after it is created.
     */
    @Override
    protected void doBind() {
    }

    @Override
    protected void doRelease() {
    }

    @Override
    public String explainSatisfied() {
      return explanation;
    }

    @Override
    public String explainUnsatisfied() {
      return explanation;
    }
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("High strength %s cipher keys are available")
    String cipherKeyAvailable(String algorithm);

    @DefaultMessage("High strength %s cipher keys are not available")
    String cipherKeyUnavailable(String algorithm);

    @DefaultMessage("%s license is not valid")
    String licenseInvalid(String feature);
  }
}
