/*
 * Stand-in for the runtime platform's exception with a message key and arguments. getNLS formats
 * the text of a key from messages.properties beside this class; an unknown key stands for itself.
 */
package oracle.wh.runtime.platform.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RuntimePlatformException extends Exception {
  public RuntimePlatformException(String key, Object[] args) {
    this(key, args, null);
  }

  public RuntimePlatformException(String key, Exception cause) {
    this(key, null, cause);
  }

  public RuntimePlatformException(String key) {
    this(key, null, null);
  }

  public RuntimePlatformException(String key, Object[] args, Exception cause) {
    super(getNLS(key, args), cause);
  }

  public static String getNLS(String key, Object[] args) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle("oracle.wh.runtime.platform.common.messages").getString(key), args);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }
}
