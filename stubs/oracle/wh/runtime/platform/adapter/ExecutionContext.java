/*
 * Stand-in for the runtime platform's view of one execution, backed by the database stand-in: the
 * audit execution with its parameters, context attributes, messages and reported result lives
 * there, so another execution's attributes can be read and a rerun finds what an earlier call kept.
 */
package oracle.wh.runtime.platform.adapter;

import java.sql.Connection;
import java.util.NoSuchElementException;

import database.Database;
import oracle.wh.runtime.platform.common.RuntimePlatformException;

public class ExecutionContext {
  /**
   * The context of execution auditId, added to the database when it is not there yet. The stores
   * are those the platform knows.
   */
  public ExecutionContext(Database database, long auditId, int command, boolean recovery,
                          WarehouseObject executionObject, Store... stores) {
    m_database = database;
    m_execution = database.execution(auditId, executionObject.getName());
    m_command = command;
    m_recovery = recovery;
    m_executionObject = executionObject;
    m_stores = stores;
    m_platformConnection = database.connect();
  }

  public long getAuditId() { return m_execution.m_id; }

  public String getTaskName() { return m_executionObject.getName(); }

  public int getCommand() { return m_command; }

  public boolean inRecoveryMode() { return m_recovery; }

  public boolean isAbortRequested() {
    synchronized (m_database) {
      return m_execution.m_abortRequested;
    }
  }

  /** The host's abort request; it also wakes a wait on this execution's stream. */
  public void requestAbort() {
    synchronized (m_database) {
      m_execution.m_abortRequested = true;
      m_database.notifyAll();
    }
  }

  public String getSystemParameterValue(String name) {
    Database.Parameter _input = m_execution.parameter(name, Database.INPUT);
    return (_input == null) ? null : _input.m_value;
  }

  public ExecutionParameter getSystemParameter(String name) {
    return new ExecutionParameter(m_execution, name);
  }

  public WarehouseObject getExecutionObject() { return m_executionObject; }

  public Store getStore(String uoid) throws InfrastructureException {
    for (Store _store : m_stores) {
      if (_store.getUoid().equals(uoid)) {
        return _store;
      }
    }
    throw new InfrastructureException(new NoSuchElementException("the platform knows no store " + uoid));
  }

  public Connection getPlatformConnection() { return m_platformConnection; }

  public String getStringContextAttribute(String name) {
    return getStringContextAttribute(name, getAuditId());
  }

  public String getStringContextAttribute(String name, long auditId) {
    synchronized (m_database) {
      Database.Execution _execution = m_database.m_executions.get(auditId);
      return (_execution == null) ? null : _execution.m_attributes.get(name);
    }
  }

  public void setStringContextAttribute(String name, String value) {
    synchronized (m_database) {
      m_execution.m_attributes.put(name, value);
    }
  }

  public void reportExecutionResult(int resultNumber, int resultCode) {
    m_execution.m_resultNumber = resultNumber;
    m_execution.m_resultCode = resultCode;
  }

  public void reportMessage(int severity, String key, Object[] args) {
    m_database.report(m_execution, severity, RuntimePlatformException.getNLS(key, args));
  }

  /** Returns the platform's answer to the failure. */
  public int reportMessage(int severity, Exception e) {
    return m_database.report(m_execution, severity, e.getMessage());
  }

  private Database m_database;
  private Database.Execution m_execution;
  private int m_command;
  private boolean m_recovery;
  private WarehouseObject m_executionObject;
  private Store[] m_stores;
  private Connection m_platformConnection;
}
