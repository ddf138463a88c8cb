/*
 * Stand-in for the vendor's SQLJ entry point: wraps a JDBC connection in a connection context.
 */
package oracle.sqlj.runtime;

import java.sql.Connection;

import sqlj.runtime.ref.DefaultContext;

public class Oracle {
  public static DefaultContext getConnection(Connection connection) {
    return new DefaultContext(connection);
  }
}
