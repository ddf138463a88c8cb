/*
 * Iterator over the errored activities of a workflow item, one row per activity in ERROR, read by
 * column name from the result set of the errored-activity query.
 */
package oracle.wh.runtime.platform.operator.owf_process;

import java.sql.SQLException;

import sqlj.runtime.ref.OraRTResultSet;

public class ActivityErrorDetails {
  public ActivityErrorDetails(OraRTResultSet resultSet) {
    m_resultSet = resultSet;
  }

  public boolean next() throws SQLException { return m_resultSet.next(); }
  public void close() throws SQLException { m_resultSet.close(); }

  public Integer activity_id() throws SQLException { return m_resultSet.getObject("activity_id", Integer.class); }
  public String begin_date() throws SQLException { return m_resultSet.getObject("begin_date", String.class); }
  public String activity_label() throws SQLException { return m_resultSet.getObject("activity_label", String.class); }
  public String result() throws SQLException { return m_resultSet.getObject("result", String.class); }
  public String error_name() throws SQLException { return m_resultSet.getObject("error_name", String.class); }
  public String error_message() throws SQLException { return m_resultSet.getObject("error_message", String.class); }
  public String error_stack() throws SQLException { return m_resultSet.getObject("error_stack", String.class); }

  private OraRTResultSet m_resultSet;
}
