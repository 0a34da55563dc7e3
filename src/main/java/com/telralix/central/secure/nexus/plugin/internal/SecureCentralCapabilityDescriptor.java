/*
 * Describes the Secure Central capability type to Nexus. It supplies the type id "central-secure",
 * a display name, a single optional authtoken text field, and an about page rendered from a
 * Velocity template. The constructor marks the type as both exposed and hidden. On creation the
 * authtoken must be hex and this must be the only capability of its type, while updating an
 * existing capability checks only the hex rule.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.telralix.central.secure.nexus.plugin.SecureCentralPlugin;
import com.telralix.nexus.pluginkit.support.capability.CapabilityDescriptorSupport;

import java.util.Arrays;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * {@link SecureCentralCapability} descriptor.
 */
@Named(SecureCentralCapabilityDescriptor.TYPE_ID)
@Singleton
public class SecureCentralCapabilityDescriptor
    extends CapabilityDescriptorSupport
{
  @NonNls
  public static final String TYPE_ID = SecureCentralPlugin.ID_PREFIX;

  /**
   * TYPE is built from TYPE_ID and shared by the booter and the uniquePer check, so the three
   * always agree.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages =
      I18N.create(Messages.class);

  private final FormField authtoken;

  public SecureCentralCapabilityDescriptor() {
    setExposed(true);
    setHidden(true);

    authtoken = new StringTextFormField(
        SecureCentralCapabilityConfiguration.AUTHTOKEN,
        messages.authtokenLabel(),
        messages.authtokenHelp(),
        false
    );
  }

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  @Override
  public String name() {
    return messages.name();
  }

  @Override
  public List<FormField> formFields() {
    return Arrays.<FormField>asList(authtoken);
  }

  @Override
  public Validator validator() {
    // Both validators must pass; uniquePer(TYPE) rejects creating a second Secure Central
    // capability.
    return validators().logical().and(
        new AuthtokenValidator(SecureCentralCapabilityConfiguration.AUTHTOKEN),
        validators().capability().uniquePer(TYPE)
    );
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    // The update path uses only the token-format check.
    return new AuthtokenValidator(SecureCentralCapabilityConfiguration.AUTHTOKEN);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("central-secure-about.vm");
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Secure Central")
    String name();

    @DefaultMessage("Authtoken")
    String authtokenLabel();

    /**
     * The help text tells users the value is set automatically from the installed license.
     */
    @DefaultMessage("URL query string parameter to provide authentication to Secure Central. This value is " +
        "automatically configured dynamically based on the currently installed license.")
    String authtokenHelp();
  }
}
