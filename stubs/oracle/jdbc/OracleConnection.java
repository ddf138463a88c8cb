/*
 * Stand-in for the JDBC driver's connection type of the database vendor: a plain
 * java.sql.Connection that can also be pinged.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
  /** 0 when the connection answers. */
  int pingDatabase(int timeout) throws SQLException;
}
