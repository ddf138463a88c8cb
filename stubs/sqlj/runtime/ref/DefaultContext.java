/*
 * Stand-in for the SQLJ runtime's connection context: a JDBC connection with one execution
 * context.
 */
package sqlj.runtime.ref;

import java.sql.Connection;
import java.sql.SQLException;

import sqlj.runtime.ExecutionContext;

public class DefaultContext {
  public DefaultContext(Connection connection) {
    m_connection = connection;
  }

  public Connection getConnection() { return m_connection; }

  public ExecutionContext getExecutionContext() { return m_executionContext; }

  public boolean isClosed() { return m_closed; }

  /** closeConnection true also closes the JDBC connection. */
  public void close(boolean closeConnection) throws SQLException {
    m_closed = true;
    if (closeConnection) {
      m_connection.close();
    }
  }

  private Connection m_connection;
  private ExecutionContext m_executionContext = new ExecutionContext();
  private boolean m_closed = false;
}
