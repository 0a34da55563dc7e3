package org.sonatype.licensing.feature;

/**
 * Stand-in for the licensing library's feature (the library is not served): what a license grants.
 */
public abstract class AbstractFeature
{
  public abstract String getId();

  public abstract String getName();

  public abstract String getDescription();

  public abstract String getShortName();
}
