/*
 * Stand-in for the SQLJ runtime's error raisers: each throws a SQLException that says what went
 * wrong.
 */
package sqlj.runtime.error;

import java.sql.SQLException;

public class RuntimeRefErrors {
  public static void raise_NULL_CONN_CTX() throws SQLException {
    throw new SQLException("the connection context is null");
  }

  public static void raise_WRONG_NUM_COLS(int expected, int found) throws SQLException {
    throw new SQLException("expected " + expected + " columns in the select list, found " + found);
  }

  public static void raise_NO_ROW_SELECT_INTO() throws SQLException {
    throw new SQLException("no row was found for a select into");
  }

  public static void raise_MULTI_ROW_SELECT_INTO() throws SQLException {
    throw new SQLException("more than one row was found for a select into");
  }
}
