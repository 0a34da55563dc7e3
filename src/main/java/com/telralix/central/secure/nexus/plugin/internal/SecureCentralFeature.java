/*
 * Licensing feature for Secure Central, with the id "central-secure". Its name, short name and
 * description come from a message bundle and are resolved once, when the class loads.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.telralix.central.secure.nexus.plugin.SecureCentralPlugin;

import javax.inject.Named;

import org.jetbrains.annotations.NonNls;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Secure Central licensing feature.
 */
@Named(SecureCentralPlugin.ID_PREFIX)
public class SecureCentralFeature
    extends AbstractFeature
{
  @NonNls
  public static final String ID = SecureCentralPlugin.ID_PREFIX;

  /**
   * This field must stay above DESCRIPTION, NAME and SHORT_NAME, because static initializers run
   * in textual order. Moved below them, it would still be null when they are initialized, and
   * class loading would fail with a NullPointerException.
   */
  private static final Messages messages =
      I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Secure Central Plugin")
    String description();

    @DefaultMessage("Secure Central")
    String name();

    @DefaultMessage("Secure Central")
    String shortName();
  }
}
