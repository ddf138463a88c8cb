/*
 * Iterator over audit execution ids, read by column name.
 */
package oracle.wh.runtime.platform.operator.owf_process;

import java.sql.SQLException;

import sqlj.runtime.ref.OraRTResultSet;

/**
 * Each instance wraps one result set; call next before each row is read, and close it when done.
 */
public class AuditIdList {
  public AuditIdList(OraRTResultSet resultSet) {
    m_resultSet = resultSet;
  }

  public boolean next() throws SQLException { return m_resultSet.next(); }
  public void close() throws SQLException { m_resultSet.close(); }

  /**
   * Read as Long through getObject, so a SQL null stays null instead of becoming 0.
   */
  public Long audit_execution_id() throws SQLException { return m_resultSet.getObject("audit_execution_id", Long.class); }

  private OraRTResultSet m_resultSet;
}
