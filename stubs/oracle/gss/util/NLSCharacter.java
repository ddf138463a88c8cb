/*
 * Stand-in for the vendor's globalization library: how many bytes a character of one character
 * set takes against another, from java.nio.charset.
 */
package oracle.gss.util;

import java.nio.charset.Charset;

public class NLSCharacter {
  /** The most bytes per character of charsetId over those of baseId; 1 for an unknown id. */
  public static int getRatio(int charsetId, int baseId) {
    if (charsetId < 0 || baseId < 0) {
      return 1;
    }
    return (int)Math.ceil(maxBytesPerChar(charsetId) / maxBytesPerChar(baseId));
  }

  private static float maxBytesPerChar(int charsetId) {
    return Charset.forName(JNLS.s_charsets[charsetId][1]).newEncoder().maxBytesPerChar();
  }
}
