/*
 * Stand-in for the JDBC driver's ResultSet type of the database vendor; adds nothing to java.sql.ResultSet.
 */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {
}
