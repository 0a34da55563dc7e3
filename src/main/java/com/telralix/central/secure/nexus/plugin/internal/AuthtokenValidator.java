/*
 * Capability validator that checks whether one property, named by the key given to the
 * constructor, holds a hex-decodable string. A missing property passes. A value that Hex.decode
 * rejects is logged and reported against that same key with the "Invalid Authtoken" message. The
 * explain methods return the matching messages from the bundle.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.apache.shiro.codec.Hex;
import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * {@link Validator} support for {@link SecureCentralCapabilityConfiguration#AUTHTOKEN}.
 */
public class AuthtokenValidator
    extends ComponentSupport
    implements Validator
{
  private static final Messages messages =
      I18N.create(Messages.class);

  private final String key;

  /**
   * Constructor.
   */
  public AuthtokenValidator(final String key) {
    // The key chooses both which property is read and which field an error is attached to.
    this.key = Preconditions.checkNotNull(key);
  }

  @Override
  public ValidationResult validate(final Map<String, String> properties) {
    String value = properties.get(key);
    if (value == null) {
      // can not apply validation against setting which does not exist, but instead this is a silent no-op
      return ValidationResult.VALID;
    }

    // Authtoken is a hex-encoded String
    try {
      // The decoded bytes are discarded; only whether decoding throws matters, so length and
      // meaning are not checked.
      Hex.decode(value);
      return ValidationResult.VALID;
    }
    catch (Exception e) {
      log.warn("Invalid authtoken", e);
    }

    // fail validation
    return new DefaultValidationResult().add(key, messages.invalid());
  }

  @Override
  public String explainValid() {
    return messages.valid();
  }

  @Override
  public String explainInvalid() {
    return messages.invalid();
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Valid Authtoken")
    String valid();

    @DefaultMessage("Invalid Authtoken")
    String invalid();
  }
}
