/*
 * Stand-in for the JDBC driver's PreparedStatement type of the database vendor; adds nothing to java.sql.PreparedStatement.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement {
}
