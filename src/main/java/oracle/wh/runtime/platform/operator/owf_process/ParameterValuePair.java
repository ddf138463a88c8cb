/*
 * Iterator over audit parameters: name, value, kind, value mode and the operator of the execution
 * they belong to, read by column name.
 */
package oracle.wh.runtime.platform.operator.owf_process;

import java.sql.SQLException;

import sqlj.runtime.ref.OraRTResultSet;

public class ParameterValuePair {
  public ParameterValuePair(OraRTResultSet resultSet) {
    m_resultSet = resultSet;
  }

  public boolean next() throws SQLException { return m_resultSet.next(); }
  public void close() throws SQLException { m_resultSet.close(); }

  public String parameter_name() throws SQLException { return m_resultSet.getObject("parameter_name", String.class); }
  public String value() throws SQLException { return m_resultSet.getObject("value", String.class); }
  public Long parameter_kind() throws SQLException { return m_resultSet.getObject("parameter_kind", Long.class); }
  public Long value_mode() throws SQLException { return m_resultSet.getObject("value_mode", Long.class); }
  public String operator_name() throws SQLException { return m_resultSet.getObject("operator_name", String.class); }

  private OraRTResultSet m_resultSet;
}
