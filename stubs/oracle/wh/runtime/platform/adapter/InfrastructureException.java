/*
 * Stand-in for the runtime platform's exception for a failure of its infrastructure.
 */
package oracle.wh.runtime.platform.adapter;

public class InfrastructureException extends Exception {
  public InfrastructureException(Exception cause) {
    super(cause);
  }
}
