package org.sonatype.licensing.product.util;

/**
 * Stand-in for the licensing library's license content (the library is not served).
 */
public interface LicenseContent
{
  /**
   * The installed license's bytes, or {@code null} when none is installed.
   */
  byte[] raw();
}
