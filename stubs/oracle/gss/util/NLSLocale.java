/*
 * Stand-in for the vendor's globalization library: the Java charset of a database character set.
 */
package oracle.gss.util;

public class NLSLocale {
  public static NLSLocale getInstance() { return s_instance; }

  /** null for a name it does not know. */
  public String getJavaCharset(String dbCharset) {
    int _id = JNLS.getCharsetID(dbCharset);
    return (_id < 0) ? null : JNLS.s_charsets[_id][1];
  }

  private static final NLSLocale s_instance = new NLSLocale();
}
