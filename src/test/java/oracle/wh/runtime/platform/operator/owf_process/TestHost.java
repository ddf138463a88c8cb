package oracle.wh.runtime.platform.operator.owf_process;

import java.sql.SQLException;

import database.Database;
import oracle.wh.runtime.platform.adapter.ExecutionContext;
import oracle.wh.runtime.platform.adapter.InfrastructureException;
import oracle.wh.runtime.platform.adapter.Store;
import oracle.wh.runtime.platform.adapter.WarehouseObject;

/**
 * The host's part for the tests: the database stand-in with execution 1 of process FLOW, which a
 * test may make fail once on a statement, the workflow store, and the runs of the operator.
 */
class TestHost extends Database {
  static final long AUDIT_ID = 1;

  TestHost() {
    listen("WF_DB", null, null, null, "WF_OWNER", "wf_password");
    m_execution = execution(AUDIT_ID, "ProcessFlow");
    m_execution.setParameter("item_type", "PROCFLOW", SYSTEM, INPUT);
    m_process = process("FLOW", "P_IN", "P_OUT", "CFG:AUDIT_LEVEL", "CFG:timeout", "CFG:item_key", "CFG:item_type");
  }

  /** Adds an activity to FLOW whose child returns result, with a result type so the result is kept. */
  Activity activity(String label, String result) {
    Activity _activity = m_process.activity(label, result);
    _activity.m_resultType = "RESULT";
    return _activity;
  }

  ExecutionContext context(int command, boolean recovery) {
    return new ExecutionContext(this, AUDIT_ID, command, recovery, new WarehouseObject("FLOW", m_store), m_knownStores);
  }

  /** One execute of execution 1 by a new operator. */
  ExecutionContext run(int command, boolean recovery) throws InfrastructureException {
    ExecutionContext _context = context(command, recovery);
    new NativeOWFProcessOperator().execute(_context);
    return _context;
  }

  /** The reported result number and code, as number/code. */
  String result() {
    return m_execution.m_resultNumber + "/" + m_execution.m_resultCode;
  }

  Item item() {
    return m_items.values().iterator().next();
  }

  /** The child execution that the activity of that label started. */
  synchronized Execution child(String label) {
    for (Step _step : item().m_steps) {
      for (Execution _execution : m_executions.values()) {
        if (_step.m_activity.m_label.equals(label) && Long.toString(_step.m_instanceId).equals(_execution.m_externalAuditId)) {
          return _execution;
        }
      }
    }
    return null;
  }

  /** The next statement whose text holds part fails with that error code. */
  void failOnce(String part, int errorCode) {
    m_failing = part;
    m_failCode = errorCode;
  }

  @Override
  protected synchronized Object execute(String sql, Object[] in) throws SQLException {
    if (m_failing != null && sql.contains(m_failing)) {
      m_failing = null;
      throw new SQLException("failed once with " + m_failCode, "99999", m_failCode);
    }
    if (sql.contains("wb_rt_notification.wait")) {
      m_waits++;
    }
    return super.execute(sql, in);
  }

  static final Store STORE = new Store("WF_STORE", "WF_DB", null, null, null, "WF_OWNER", "wf_password");

  final Execution m_execution;
  final Process m_process;
  Store m_store = STORE;
  Store[] m_knownStores = {STORE};
  volatile int m_waits = 0;
  private String m_failing;
  private int m_failCode;
}
