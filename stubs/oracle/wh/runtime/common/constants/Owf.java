/*
 * Stand-in for the runtime platform's workflow constants.
 */
package oracle.wh.runtime.common.constants;

public class Owf {
  /** The workflow item attribute that holds the audit id of the execution that runs the item. */
  public static final String AuditIdItemAttribute = "AUDIT_ID";
}
