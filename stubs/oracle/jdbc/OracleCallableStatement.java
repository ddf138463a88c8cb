/*
 * Stand-in for the JDBC driver's CallableStatement type of the database vendor; adds nothing to java.sql.CallableStatement.
 */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement {
}
