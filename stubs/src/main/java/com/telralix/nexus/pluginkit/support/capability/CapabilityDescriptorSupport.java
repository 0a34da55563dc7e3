package com.telralix.nexus.pluginkit.support.capability;

import com.google.common.base.Throwables;

import java.util.Map;

import javax.inject.Inject;

import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptor;
import org.sonatype.nexus.plugins.capabilities.support.validator.Validators;
import org.sonatype.sisu.goodies.template.TemplateEngine;

/**
 * Stand-in for the plug-in kit's capability descriptor support (the kit is not served). Helpers
 * arrive by member injection.
 */
public abstract class CapabilityDescriptorSupport
    implements CapabilityDescriptor
{
  @Inject
  private Validators validators;

  @Inject
  private TemplateEngine templateEngine;

  private boolean exposed;

  private boolean hidden;

  @Override
  public boolean isExposed() {
    return exposed;
  }

  protected void setExposed(final boolean exposed) {
    this.exposed = exposed;
  }

  @Override
  public boolean isHidden() {
    return hidden;
  }

  protected void setHidden(final boolean hidden) {
    this.hidden = hidden;
  }

  protected Validators validators() {
    return validators;
  }

  @Override
  public String about() {
    try {
      return renderAbout();
    }
    catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  protected String renderAbout() throws Exception {
    return null;
  }

  /**
   * Renders a template which lies next to the concrete descriptor class.
   */
  protected String render(final String template) {
    return templateEngine.render(this, getClass().getResource(template), new TemplateParameters());
  }

  @Override
  public int version() {
    return 1;
  }

  @Override
  public Map<String, String> convert(final Map<String, String> properties, final int fromVersion) {
    return properties;
  }
}
