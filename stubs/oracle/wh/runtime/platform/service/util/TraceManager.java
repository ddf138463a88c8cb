/*
 * Stand-in for the runtime platform's trace service: writes to standard error.
 */
package oracle.wh.runtime.platform.service.util;

public class TraceManager {
  public static void trace(Exception e) {
    System.err.println("trace: " + e);
  }

  public static void trace(String s) {
    System.err.println("trace: " + s);
  }
}
