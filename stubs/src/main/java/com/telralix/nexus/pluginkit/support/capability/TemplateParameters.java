package com.telralix.nexus.pluginkit.support.capability;

/**
 * Stand-in for the plug-in kit's template parameters (the kit is not served); hands on to goodies.
 */
public class TemplateParameters
    extends org.sonatype.sisu.goodies.template.TemplateParameters
{
}
