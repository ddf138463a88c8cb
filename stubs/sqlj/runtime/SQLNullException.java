/*
 * Stand-in for the SQLJ runtime's exception for a SQL NULL where a value was required.
 */
package sqlj.runtime;

import java.sql.SQLException;

public class SQLNullException extends SQLException {
  public SQLNullException() {
    super("a SQL NULL was fetched where a value was required");
  }
}
