/*
 * Stand-in for the runtime platform's parameter of an execution. Its output value is kept on the
 * audit execution in the database stand-in, so a rerun of the same execution finds it.
 */
package oracle.wh.runtime.platform.adapter;

import database.Database;

public class ExecutionParameter {
  ExecutionParameter(Database.Execution execution, String name) {
    m_execution = execution;
    m_name = name;
  }

  public String getOutputValue() {
    Database.Parameter _output = m_execution.parameter(m_name, Database.OUTPUT);
    return (_output == null) ? null : _output.m_value;
  }

  public void setOutputValue(String value) {
    m_execution.setParameter(m_name, value, Database.SYSTEM, Database.OUTPUT);
  }

  private Database.Execution m_execution;
  private String m_name;
}
