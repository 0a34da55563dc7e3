package com.telralix.nexus.pluginkit.support.capability;

/**
 * Stand-in for the plug-in kit's throwable adapter for templates (the kit is not served); hands on
 * to goodies.
 */
public class TemplateThrowableAdapter
    extends org.sonatype.sisu.goodies.template.TemplateThrowableAdapter
{
  public TemplateThrowableAdapter(final Throwable cause) {
    super(cause);
  }
}
