/*
 * Stand-in for the SQLJ runtime's result set behind an iterator: it owns the JDBC result set and
 * the statement that made it, and closes both.
 */
package sqlj.runtime.ref;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OraRTResultSet {
  public OraRTResultSet(ResultSet resultSet, PreparedStatement statement, String key, Object profile) {
    m_resultSet = resultSet;
    m_statement = statement;
  }

  public boolean next() throws SQLException { return m_resultSet.next(); }

  public <T> T getObject(String column, Class<T> type) throws SQLException {
    return m_resultSet.getObject(column, type);
  }

  public void close() throws SQLException {
    m_resultSet.close();
    m_statement.close();
  }

  private ResultSet m_resultSet;
  private PreparedStatement m_statement;
}
