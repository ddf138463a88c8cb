/*
 * Stand-in for the vendor's globalization library: numbers the database character-set names the
 * stand-in database can report. The Java charset of each comes from java.nio.charset.
 */
package oracle.gss.util;

public class JNLS {
  /** Database character-set names and their Java charsets; the index is the charset id. */
  static final String[][] s_charsets = {
    {"US7ASCII", "US-ASCII"},
    {"WE8ISO8859P1", "ISO-8859-1"},
    {"UTF8", "UTF-8"},
    {"AL32UTF8", "UTF-8"},
    {"AL16UTF16", "UTF-16BE"},
  };

  /** -1 for a name it does not know. */
  public static int getCharsetID(String name) {
    for (int i = 0; i < s_charsets.length; i++) {
      if (s_charsets[i][0].equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }
}
