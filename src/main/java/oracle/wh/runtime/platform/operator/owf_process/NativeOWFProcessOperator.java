/*
 * Runs one process-flow execution inside an Oracle Workflow engine and reports its outcome to the
 * platform's audit tables. execute borrows the platform connection from the execution context and
 * opens a separate workflow connection from store parameters. For a normal command it defines,
 * starts and monitors the workflow item; for a stop it suspends and aborts the item. It then maps
 * the workflow's root result to a result number and code. While monitoring, it blocks on a
 * notification stream for events from child executions, completes the matching workflow activity
 * for each event, and reports and retries errored activities. The stream id, the last event type
 * and the last child audit id are written to context attributes and committed, so a later pass or
 * a recovery run resumes with the same item key and stream.
 */
package oracle.wh.runtime.platform.operator.owf_process;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.gss.util.JNLS;
import oracle.gss.util.NLSCharacter;
import oracle.gss.util.NLSLocale;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sqlj.runtime.Oracle;
import oracle.wh.runtime.common.constants.Owf;
import oracle.wh.runtime.platform.adapter.ExecutionContext;
import oracle.wh.runtime.platform.adapter.ExecutionParameter;
import oracle.wh.runtime.platform.adapter.InfrastructureException;
import oracle.wh.runtime.platform.adapter.Store;
import oracle.wh.runtime.platform.adapter.WarehouseObject;
import oracle.wh.runtime.platform.adapter.rtp.operator.NativeOperator;
import oracle.wh.runtime.platform.adapter.rtp.operator.Recoverable;
import oracle.wh.runtime.platform.common.DatabaseConnectionFactory;
import oracle.wh.runtime.platform.service.util.TraceManager;

import sqlj.runtime.SQLNullException;
import sqlj.runtime.error.RuntimeRefErrors;
import sqlj.runtime.ref.DefaultContext;
import sqlj.runtime.ref.OraRTResultSet;

/**
 * Keeps all per-execution state in instance fields, so one instance serves one execution. execute
 * sets m_context before anything else, and every helper reads it. The two connection fields are
 * only valid between the open calls at the start of a pass and the closing in execute's finally.
 * abort() is public and only sets a flag, which the loops poll through isAbortRequested and
 * getExecCommand.
 */
public final class NativeOWFProcessOperator implements NativeOperator, Recoverable {
  /**
   * Repeats the whole sequence in a labelled loop. Each pass reconnects, re-reads cached state and
   * runs the command, then rolls back both connections in its finally, so nothing uncommitted
   * outlives a failure. A pass ends the loop by returning. It continues on SQL error 25408 when no
   * abort is pending, on a 22001 response from exception handling, and once after a completed run
   * if an abort arrived after the process started, so the next pass takes the stop path.
   */
  public void execute(ExecutionContext context) throws InfrastructureException {
    // Becomes true only on the path that finishes a pass without an exception and with no abort
    // rerun due. The outer finally uses it to decide whether to report results.
    boolean _normalExit
     = false;
    try {
      // Must come first, because getAuditId, getItemType and isAbortRequested all read m_context.
      m_context = context;

      // cache the audit id to avoid repeated calls during the execution
      m_auditId = getAuditId();

      // The audit id is read once before the loop. Everything inside is redone on each pass,
      // because the connections are replaced on every pass.
      process_loop:
      while (true) {
        // reset the return code
        m_resultNumber = m_defaultResultNumber;
        // Each pass starts from the failure defaults, 3 and 3. A pass that never reaches
        // auditProcess therefore cannot report a result left over from an earlier pass.
        m_resultCode = m_defaultResultCode;

        // Stores the command for this pass in m_execCommand, so later getExecCommand calls return
        // it unless an abort turns it into 22002. On the first pass m_execCommand is -1, so the
        // command comes from the context. _execCommand keeps the value from before any abort seen
        // later in the pass.
        int _execCommand = setExecCommand(getExecCommand());

        try {
          // Order matters here. Store parameters are read before the workflow connection they
          // describe, and both connections are open before the keys that query them. The stream is
          // read before readCachedData. The platform is committed before the command runs, so the
          // item key reserved by getItemKey and the stream id written by getProcessStream persist
          // even if the run later fails and is rolled back.
          try {
            // get workflow store parameters
            getWorkflowStoreParams();

            // open connection to platform
            openPlatformContext();
            // open connection to workflow
            openWorkflowContext();

            // cache item type to avoid repeated calls during the execution
            m_itemType = getItemType();

            // cache process key to avoid repeated calls during the execution
            m_processKey = getProcessKey();

            // cache the process stream to avoid repeated calls during the execution
            m_processStream = getProcessStream();

            // cache item key to avoid repeated calls during the execution
            m_itemKey = getItemKey();

            // populate the cache attributes so we can re-use them during recovery
            readCachedData();

            // make sure the audit id has been written to reserve the item key
            commitPlatform();

            // getExecCommand is read again here instead of _execCommand, so an abort that arrived
            // during setup already sends this pass down the stop path. 22001, 22003 and 22004 all
            // run the full define, start and monitor sequence. Any other value runs neither path
            // but still commits.
            switch(getExecCommand()) {
              case 22001:
              case 22003:
              case 22004:
                executeDefault();
                break;

              case 22002:
                executeStop();
                break;
            }

            // commit the audit progress
            commitPlatform();
          }
          catch (SQLException except) {
            // error 25408 restarts the execution unless an abort was requested
            if (isAbortRequested() || except.getErrorCode() != 25408) {
              // Any other SQL error, and any SQL error during an abort, goes to the outer catch
              // and is handled like any other exception.
              throw except;
            }
            // The finally below still rolls back both connections before the next pass starts.
            continue process_loop;
          }
        }
        catch (Exception except) {
          int resp;
          // An abort overrides exception handling. The response is forced to 22002, which returns
          // without reporting the exception.
          if (isAbortRequested()) {
            resp = 22002;
          }
          else {
            // Rethrows an InfrastructureException out of execute after the finally blocks run.
            // Otherwise it returns the command to continue with: the exception's own command if it
            // was already reported, or the command returned by reporting it now.
            resp = processTopLevelException(except);
          }
          // Only 22001 restarts the pass. Every other response ends execute without setting
          // _normalExit, so the result is reported only if the execution is in recovery mode or
          // aborting.
          switch(resp) {
            case 22001:
              continue process_loop;
            default:
              return;
          }
        }
        finally {
          // Both rollbacks run on every exit from the pass, including return and continue. Each is
          // guarded on its own, so a failed workflow rollback still lets the platform rollback
          // run. rollbackWorkflow only throws when the workflow connection no longer answers a
          // ping.
          try {rollbackWorkflow();} catch(Exception we) {this.trace(we);}
          try {rollbackPlatform();} catch(Exception pe) {this.trace(pe);}
        }

        // if the process is started and the original command was not a STOP command throw the process back into abort one time
        if (isAbortRequested() && m_processStarted && _execCommand != 22002) {
          // On the next pass getExecCommand returns 22002, so executeStop suspends and aborts the
          // item. The check on _execCommand limits this to one extra pass, because on the stop
          // pass _execCommand is already 22002.
          continue;
        }

        // Reached only when the pass finished without an exception and no abort rerun is due.
        _normalExit = true;
        return;
      }
    }
    finally {
      // Results are reported on normal completion, in recovery mode or on abort. A pass that ended
      // through exception handling outside those cases reports nothing. The stream is dropped
      // before reporting. The final commit writes the reported result before both connections are
      // closed.
      if (_normalExit || m_context.inRecoveryMode() || isAbortRequested()) {
        this.dropStreams();
        m_context.reportExecutionResult(m_resultNumber, m_resultCode);

        // make sure the results have been written so it can be found later
        commitPlatform();
      }

      // close connection to workflow
      setWorkflowContext(null);

      // close connection to platform
      setPlatformContext(null);
    }
  }

  /**
   * Full sequence for a normal command. It allows caching, makes sure the workflow item exists and
   * carries the input parameters, and starts or resumes the item. It then retries activities that
   * erred on an earlier pass of this object, and blocks in monitorRun until the item finishes or
   * disappears. Finally it copies the output parameters and sets the result fields.
   */
  private void executeDefault()
    throws SQLException,
           InfrastructureException {
    allowCaching();
    defineProcessFlow();
    startProcessFlow();
    retryErroredActivities();
    monitorRun();
    auditProcess();
  }

  /**
   * Sets m_abort first, so getExecCommand returns 22002 from here on. The item is then suspended.
   * Because the command is 22002, monitorRun aborts the item and its busy children on every
   * iteration without waiting. Outputs and the result are then audited as on the normal path.
   */
  private void executeStop()
    throws SQLException,
           InfrastructureException {
    abort();
    suspendProcessFlow();
    monitorRun();
    auditProcess();
  }

  /**
   * Loops until the status is null or MISSING, or until the item is COMPLETE or ERROR and a wait
   * has also timed out. Once the item is finished, waits use a zero timeout, so queued
   * notifications are drained until a wait returns 1016. Example: a COMPLETE status with one
   * queued event runs one iteration that handles the event and a second that times out, then
   * exits.
   */
  private void monitorRun()
    throws SQLException,
           InfrastructureException {
    String _status = this.checkActivityStatus();
    // Starts false, so an item that is already finished on entry still gets at least one
    // zero-timeout wait to drain events.
    boolean _timedOut = false;
    while(_status != null
    && ((!_status.equals("COMPLETE") && !_status.equals("ERROR")) || !_timedOut)
    && !_status.equals("MISSING")) {
      // wait in case there is an event to be received
      int _waitTimeout = m_waitTimeout;
      _timedOut = false;

      // if the process is finished dont wait for events to be received
      if (_status.equals("COMPLETE")
      || _status.equals("ERROR")) {
        _waitTimeout = 0;
      }

      // if an abort request was received
      // make sure all active children are aborted
      // and no waits are performed
      if (getExecCommand() == 22002) {
        // Under a stop command each iteration aborts the item with result 3, which
        // abortProcessFlow maps to FAILURE, and then aborts the busy children. abortProcessFlow
        // only acts while the item is not yet terminal, so repeated iterations do not abort the
        // item twice.
        this.abortProcessFlow(m_defaultResultNumber);
        this.abortChildren();
        _waitTimeout = 0;
      }

      // If an earlier event is still cached in m_notifyEventType, this returns it at once without
      // waiting. That is how an event received before a failure is replayed on the next pass.
      int _notifyEventType = this.waitForNotification(_waitTimeout);

      // 1016 only marks the timeout and needs no other action. 1004 completes the matching
      // workflow activity and deactivates the child's audit execution, then commits the workflow
      // so the engine sees the completion before the next status check. Any other event type is
      // not acted on.
      if (_notifyEventType == 1016) {
        _timedOut = true;
      }
      else if (_notifyEventType == 1004) {
        // process notification events
        this.notifyChild();

        // now make sure this child is no longer active
        this.deactivateChildExecution();

        this.commitWorkflow();
      }

      // make sure all secondary connections have committed
      // to ensure global context attributes are updated
      this.commitPlatform();

      // invalidate last notification since we expect a new one
      m_notifyEventType = -1;
      // Clearing the cached event and child id and saving the cleared values acknowledges the
      // event before the next wait. If the pass fails before this point, readCachedData on the
      // next pass reloads the event and it is handled again.
      m_childAuditId = -1;

      this.writeCachedData(m_notifyEventType, m_childAuditId);
      this.commitPlatform();

      // check if we have any more children to worry about
      _status = this.checkActivityStatus();
    }
  }

  /**
   * Copies output parameters before taking the result, so both are in place when execute reports.
   * The completion code comes from the workflow root status. lookupCompletionString stores the
   * number and code in fields, and its return value is not needed here.
   */
  private void auditProcess()
    throws InfrastructureException,
           SQLException {

    // copy the values of the output parameters from the process flow to the audit parameters
    this.audit_process_output_params();

    // set the result of the execution from the completion code of the process
    String _result = this.getProcessCompletionCode();
    this.lookupCompletionString(_result);
  }

  // set m_resultNumber and m_resultCode based on the
  // return code found from the process
  private int lookupCompletionString(String code) {
    // Resets to the defaults first, so a null or unrecognised code yields 3 and 3. OK gives 1 and
    // 0, OK_WITH_WARNINGS gives 2 and 1, and FAILURE gives 3 and 1. For example, FAILURE returns 3
    // and leaves m_resultCode at 1. The comparisons are exact and case-sensitive.
    m_resultNumber = m_defaultResultNumber;
    m_resultCode = m_defaultResultCode;

    if (code != null) {
      if (code.equals("OK")) {
        m_resultNumber = 1;
        m_resultCode = 0;
      }

      if (code.equals("OK_WITH_WARNINGS")) {
        m_resultNumber = 2;
        m_resultCode = 1;
      }

      if (code.equals("FAILURE")) {
        m_resultNumber = 3;
        m_resultCode = 1;
      }
    }
    return (m_resultNumber);
  }

  private String getChildTextualContextAttribute(String name, long child_auditId)
    throws InfrastructureException {
    // Reads a string context attribute that belongs to another audit execution, the child named by
    // child_auditId. notifyChild uses it as a fallback source for the child's activity id.
    return (m_context.getStringContextAttribute(name, child_auditId));
  }

  private long getAuditId() {
    return (m_context.getAuditId());
  }

  // the execution command can be changed in the execution context by the abort/stop state/command
  // this makes sure that such a case is caught
  private int getExecCommand() {
    // An abort request always wins and yields 22002, even over a command already stored. Otherwise
    // the stored command is used. The context is asked only while nothing is stored (-1). Callers
    // therefore see one stable command per pass, changed only by an abort.
    int _execCommand = m_execCommand;

    if (isAbortRequested()) {
      _execCommand = 22002;
    }
    else if (_execCommand == -1) {
      _execCommand = m_context.getCommand();
    }

    return (_execCommand);
  }

  private int setExecCommand(int command) {
    // Returns the stored value, so execute can keep the command this pass started with in a local
    // variable.
    m_execCommand = command;
    return (m_execCommand);
  }

  // get a new platform context
  private DefaultContext getNewPlatformContext() throws InfrastructureException {

    // Wraps the platform connection held by the execution context in a new SQLJ context. Any
    // failure, including a failed wrap, is rethrown as InfrastructureException. The connection is
    // not opened here, which is why setPlatformContext closes these contexts without closing the
    // connection.
    DefaultContext _platformContext = null;

    try {
      // get a database connection
      Connection _platformConnection = m_context.getPlatformConnection();

      // wrap this connection using the default sqlj connection context
      _platformContext = Oracle.getConnection(_platformConnection);
    }
    catch (Exception e) {
      throw new InfrastructureException(e);
    }

    return (_platformContext);
  }

  private boolean isConnectionOK(DefaultContext _dbContext) {
    // Healthy means a non-null, unclosed context whose connection answers pingDatabase(0) with 0.
    // A null connection, any other ping result or a SQLException all count as unhealthy.
    // openWorkflowContext relies on this to reuse a live workflow connection across passes.
    // rollbackWorkflow relies on it to tell a dead connection from a merely failed rollback.
    boolean _ret = false;

    if (_dbContext != null) {
      if (!_dbContext.isClosed()) {
        // verify connection from context
        OracleConnection _connection = (OracleConnection)_dbContext.getConnection();

        if (_connection != null) {
          try {
            int _dbState = _connection.pingDatabase(0);
            _ret = (_dbState == 0) ? true : false;
          }
          catch(SQLException t) {
            _ret = false;
          }
        }
      }
    }
    return (_ret);
  }

  // get a new workflow context
  private DefaultContext getNewWorkflowContext()
    throws OWAFatalRuntimeException,
           OWAGeneralRuntimeException {
    // Opens a new workflow connection from the store parameters read by getWorkflowStoreParams on
    // the same pass. Auto-commit is switched off, so commitWorkflow and rollbackWorkflow control
    // every workflow transaction.
    DefaultContext _workflowContext = null;

    try {
      // get a database connection
      String component
       = Long.toString(m_context.getAuditId())
       + " [" + m_context.getTaskName() + "]";
      // The connection is labelled with the audit id and the task name in brackets. For example,
      // audit id 1234 and task LOAD give 1234 [LOAD].
      Connection _workflowConnection = DatabaseConnectionFactory.open(
        m_tnsName, m_host, m_port, m_service, m_schema, null, m_passwd, component, null);

      // default
      _workflowConnection.setAutoCommit(false);

      // wrap this connection using the default sqlj connection context
      _workflowContext = Oracle.getConnection(_workflowConnection);
    }
    catch (Exception e) {
      String _msgId = null;
      Object[] _args = null;
      // The message depends on how the connection was described. A non-empty net service name
      // gives RPE2085 with that name as the only argument. Otherwise RPE2018 is used with host,
      // port, service and schema. Both are raised as OWAFatalRuntimeException wrapping the cause.
      if (m_tnsName != null && m_tnsName.length() > 0) {
        _msgId = OWARuntimeException.OWFFailedToConnectToOracleWorkflowTNS;
        _args = new Object[1];
        _args[0] = m_tnsName;
      }
      else {
        _msgId = OWARuntimeException.OWFFailedToConnectToOracleWorkflow;
        _args = new Object[4];
        _args[0] = m_host;
        _args[1] = m_port;
        _args[2] = m_service;
        _args[3] = m_schema;
      }
      throw new OWAFatalRuntimeException(_msgId, _args, e);
    }

    return (_workflowContext);
  }

  private String getProcessKey()
    throws InfrastructureException {
    WarehouseObject _execObject = m_context.getExecutionObject();
    // The workflow process name is the name of the execution object. It is passed to createprocess
    // and to resumeprocess when a suspended item is resumed.
    return (_execObject.getName());
  }

  private String getItemType()
    throws InfrastructureException {

    // The item type comes from the item_type system parameter, and a null value stays null. A
    // non-null value is cut by truncateDBString to at most 8 bytes in the database character set.
    // For example, a 10-character single-byte value keeps its first 8 characters.
    String _itemType = m_context.getSystemParameterValue("item_type");

    if (_itemType != null) {
      // truncate the string to fit the DB
      _itemType = truncateDBString(_itemType, 8);
    }

    return (_itemType);
  }

  private String getExternalAuditId(long auditId) throws SQLException {

    // Reads external_audit_id for the given audit execution over the platform context, using
    // select-into rules. A column count other than 1, no row, or a second row each raise through
    // RuntimeRefErrors. A null column returns null. It is used for this execution's reserved item
    // key and for a child's activity id.
    String _externalAuditedId = null;
    DefaultContext ctx = m_platformContext;
    if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
    OraclePreparedStatement s = null;
    OracleResultSet rtResultSet = null;
    try {
      String theSqlTS =
        "select\n          external_audit_id\n         \n        from \n          wb_rt_audit_executions\n        where\n          audit_execution_id =  :1";
      s = oracleContext.prepareOracleStatement(ctx, "0oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
      if (oracleContext.isNew()) {
        // A fetch size of 2 is enough to detect the second row that the select-into check rejects.
        s.setFetchSize(2);
      }
      s.setLong(1, auditId);
      rtResultSet = oracleContext.oracleExecuteQuery();
      if (rtResultSet.getMetaData().getColumnCount() != 1) { RuntimeRefErrors.raise_WRONG_NUM_COLS(1, rtResultSet.getMetaData().getColumnCount()); }
      if (!rtResultSet.next()) { RuntimeRefErrors.raise_NO_ROW_SELECT_INTO(); }
      _externalAuditedId = rtResultSet.getString(1);
      if (rtResultSet.next()) { RuntimeRefErrors.raise_MULTI_ROW_SELECT_INTO(); }
    }
    finally {
      if (rtResultSet != null) {
        rtResultSet.close();
      }
      oracleContext.oracleClose();
    }

    return (_externalAuditedId);
  }

  // if a new item key is required generate it based on the requesting audit id
  private String getItemKey()
    throws InfrastructureException
  {
    // Precedence: a non-empty output value of the item_key system parameter wins; otherwise a key
    // is built from the current local time and the audit id. The audited key is read first, and it
    // only decides whether the key still has to be reserved.
    String _itemKey;

    // first get item key from audit information
    // this cannot be changed so it is important
    // that we find it from the very beginning
    String _auditedItemKey = null;
    // A SQLException here, including no row, is dropped and treated as no audited key, so the
    // reservation below is attempted. Only a failure of that later call ends the pass.
    try {
      _auditedItemKey = getExternalAuditId(m_auditId);
    }
    catch (SQLException e) {
      // dont process
    }

    // this is the execution's system parameter that is later stored as the audit item key
    ExecutionParameter _parameter = m_context.getSystemParameter("item_key");

    // get the output value first to see if it was changed during execution
    String _outputItemKey = _parameter.getOutputValue();

    // Once the output value is set below, it carries the key across passes: a rerun finds it and
    // does not generate a new key.
    _itemKey = _outputItemKey;
    if (_itemKey == null || _itemKey.length() == 0) {
      String _process_auditId = Long.toString(m_auditId);
      Calendar _timeNow = Calendar.getInstance();
      // The format is WB_IK_, then year, month and day as yyyyMMdd, an underscore, then hour,
      // minute and second on a 24-hour clock as HHmmss, another underscore and the audit id. Month
      // is Calendar's zero-based value plus one. Every field except the year is zero-padded to two
      // digits, so month index 2 becomes 03.
      _itemKey = "WB_IK_"
             + _timeNow.get(Calendar.YEAR)
             + this.padIntegerAsString(_timeNow.get(Calendar.MONTH)+1, 2, '0')
             + this.padIntegerAsString(_timeNow.get(Calendar.DAY_OF_MONTH), 2, '0')
             + "_"
             + this.padIntegerAsString(_timeNow.get(Calendar.HOUR_OF_DAY), 2, '0')
             + this.padIntegerAsString(_timeNow.get(Calendar.MINUTE), 2, '0')
             + this.padIntegerAsString(_timeNow.get(Calendar.SECOND), 2, '0')
             + "_"
             // add the audit id to make the item key unique
             + _process_auditId;
    }

    // if item key was not supplied as output parameter or differs
    // overwrite/set it now with evaluated item key
    if (_outputItemKey == null || _outputItemKey.length() == 0 || !_outputItemKey.equals(_itemKey)) {
      // Written only when missing or different, so afterwards the parameter's output value matches
      // the key this method returns.
      _parameter.setOutputValue(_itemKey);
    }

    // reserve the item key in the audit information
    if (_auditedItemKey == null || _auditedItemKey.length() == 0) {
      // The reservation stores the key as the external audit id only when none was audited, so an
      // existing reservation is not overwritten here. execute commits it right after
      // readCachedData.
      try {
        DefaultContext ctx = m_platformContext;
        if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
        sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
        OraclePreparedStatement s = null;
        try {
          String theSqlTS =
            "BEGIN wb_rt_execution.set_external_audit_id( :1 ,  :2 )\n        \n; END;";
          s = oracleContext.prepareOracleStatement(ctx, "1oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
          s.setLong(1, m_auditId);
          s.setString(2, _itemKey);
          oracleContext.oracleExecuteUpdate();
        }
        finally {
          oracleContext.oracleClose();
        }
      }
      catch (SQLException e) {
        throw (new InfrastructureException(e));
      }
    }

    return (_itemKey);
  }

  private long getProcessStream()
    throws InfrastructureException {
    // Reuses the stream id saved in the proc_stm_id attribute when it parses as a long. Any
    // exception on reading or parsing creates a new stream with wb_rt_notification.create_stream
    // and saves its id; a missing attribute leads there because parsing a null string throws.
    // Later passes and recovery runs then keep listening on the same stream until dropStreams
    // removes it.
    long _processStreamId = -1;

    try {
      String _streamId = this.readContextAttribute("proc_stm_id");
      _processStreamId = Long.parseLong(_streamId);
    }
    catch (Exception e) {
      // create a new stream for notifications
      try {
        DefaultContext ctx = m_platformContext;
        if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
        sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
        OracleCallableStatement s = null;
        try {
          String theSqlTS =
            "BEGIN :1 := wb_rt_notification.create_stream \n          \n; END;";
          s = oracleContext.prepareOracleCall(ctx, "2oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
          if (oracleContext.isNew()) {
            s.registerOutParameter(1, java.sql.Types.BIGINT);
          }
          oracleContext.oracleExecuteUpdate();
          _processStreamId = s.getLong(1);
          // A null stream id from the database is raised as a failure rather than stored.
          if (s.wasNull()) throw new SQLNullException();
        }
        finally {
          oracleContext.oracleClose();
        }
      }
      catch (Exception se) {
        throw (new InfrastructureException(se));
      }

      // save it in the attribute store for later restore
      this.writeContextAttribute("proc_stm_id", Long.toString(_processStreamId));
    }

    return (_processStreamId);
  }

  // read the parameter context and store local values from previous run
  private void readCachedData()
    throws InfrastructureException
  {
    // Three cases. An in-memory timeout event (1016) from an earlier pass is discarded, and the
    // cleared values are saved. Any other in-memory event is saved again unchanged, so monitorRun
    // replays it. With nothing in memory, both values are loaded from last_event_type and
    // last_child_id, and a missing or unparsable attribute is initialised from the current
    // in-memory value of -1.
    if (m_notifyEventType == 1016) {
      // invalidate the notification if the event was
      // marked as a timeout since we expect a new one
      m_notifyEventType = -1;
      m_childAuditId = -1;

      this.writeCachedData(m_notifyEventType, m_childAuditId);
    }
    else if (m_notifyEventType != -1) {
      // save it in the attribute store for later restore
      this.writeCachedData(m_notifyEventType, m_childAuditId);
    }
    else {
      // get the notification event
      try {
        String _eventType = this.readContextAttribute("last_event_type");
        m_notifyEventType = Integer.parseInt(_eventType);
      }
      catch (Exception e) {
        this.writeContextAttribute("last_event_type", Integer.toString(m_notifyEventType));
      }

      // get the notification child audit id
      try {
        String _childAuditId = this.readContextAttribute("last_child_id");
        m_childAuditId = Long.parseLong(_childAuditId);
      }
      catch (Exception e) {
        this.writeContextAttribute("last_child_id", Long.toString(m_childAuditId));
      }
    }
  }

  /**
   * Saves both values as strings under last_event_type and last_child_id. monitorRun and
   * waitForNotification call commitPlatform right after this.
   */
  private void writeCachedData(int eventType, long childAuditId)
    throws InfrastructureException {
    // save values for later retrieval
    this.writeContextAttribute("last_event_type", Integer.toString(eventType));
    this.writeContextAttribute("last_child_id", Long.toString(childAuditId));
  }

  private String readContextAttribute(String name)
    throws InfrastructureException {
    // Returns whatever the context holds under this name for the current execution. Callers treat
    // a null or unparsable value as absent.
    return (m_context.getStringContextAttribute(name));
  }

  private void writeContextAttribute(String name, String value)
    throws InfrastructureException {
    // Wraps any failure, runtime exceptions included, as InfrastructureException. Callers such as
    // readCachedData and getProcessStream therefore see one exception type.
    try {
      m_context.setStringContextAttribute(name, value);
    }
    catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  private void defineProcessFlow()
    throws InfrastructureException,
           SQLException {
    // Creates the workflow item only when its status is MISSING, so a rerun against an existing
    // item keeps it. The audit-id item attribute is then read; a SQLException on the read adds the
    // attribute with this execution's audit id, linking the item back to its audit record. Input
    // parameters are copied next, and the workflow is committed so startProcessFlow sees the item.
    String _process_auditId = Long.toString(m_auditId);

    // A null status skips creation here. startProcessFlow treats null like MISSING and calls
    // startprocess.
    String status = this.getProcessFlowStatus();
    if (status != null
    &&  status.equals("MISSING")) {
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wf_engine.createprocess( :1 ,  :2 ,  :3 )\n      \n; END;";
        s = oracleContext.prepareOracleStatement(ctx, "3oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setString(1, m_itemType);
        s.setString(2, m_itemKey);
        s.setString(3, m_processKey);
        oracleContext.oracleExecuteUpdate();
      }
      finally {
        oracleContext.oracleClose();
      }
    }

    // first try to retrieve any previously defined audit id
    try {
      String _tempAuditId = null;
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OracleCallableStatement s = null;
      try {
        String theSqlTS =
          "BEGIN :1 := wf_engine.getitemattrtext( :2 ,  :3 ,  :4 )  \n      \n; END;";
        s = oracleContext.prepareOracleCall(ctx, "4oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        if (oracleContext.isNew()) {
          s.registerOutParameter(1, java.sql.Types.VARCHAR);
        }
        s.setString(2, m_itemType);
        s.setString(3, m_itemKey);
        s.setString(4, m_auditIdItem);
        oracleContext.oracleExecuteUpdate();
        _tempAuditId = s.getString(1);
      }
      finally {
        oracleContext.oracleClose();
      }
    }
    catch (SQLException e) {
      // we did not find an audit id
      // that maps to this process execution
      // so save it now for later use
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wf_engine.additemattr( :1 ,  :2 ,  :3 , \n           :4 , null, null)\n      \n; END;";
        s = oracleContext.prepareOracleStatement(ctx, "5oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setString(1, m_itemType);
        s.setString(2, m_itemKey);
        s.setString(3, m_auditIdItem);
        s.setString(4, _process_auditId);
        oracleContext.oracleExecuteUpdate();
      }
      finally {
        oracleContext.oracleClose();
      }
    }

    // setup item attributes according to input parameter values
    this.audit_process_input_params();

    // make sure workflow transaction is committed
    this.commitWorkflow();
  }

  private void allowCaching()
    throws SQLException {
    // Calls wb_rt_workflow_util_11g.allow_caching on the workflow connection before any other
    // workflow work of executeDefault. No result is read.
    DefaultContext ctx = m_workflowContext;
    if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
    OraclePreparedStatement s = null;
    try {
      String theSqlTS =
        "BEGIN wb_rt_workflow_util_11g.allow_caching()\n    \n; END;";
      s = oracleContext.prepareOracleStatement(ctx, "6oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
      oracleContext.oracleExecuteUpdate();
    }
    finally {
      oracleContext.oracleClose();
    }
  }

  private void startProcessFlow()
    throws SQLException {

    // Chooses by status. SUSPEND resumes the item with the process key. Null or MISSING starts it.
    // Any other status, such as ACTIVE, COMPLETE or ERROR, leaves it as it is. In every case the
    // workflow is committed and m_processStarted is set, and execute uses that flag to decide
    // whether an abort needs a follow-up stop pass.
    String status = this.getProcessFlowStatus();
    if (status != null && !status.equals("MISSING")) {
      if (status.equals("SUSPEND")) {
        DefaultContext ctx = m_workflowContext;
        if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
        sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
        OraclePreparedStatement s = null;
        try {
          String theSqlTS =
            "BEGIN wf_engine.resumeprocess( :1 ,  :2 ,  :3 )\n        \n; END;";
          s = oracleContext.prepareOracleStatement(ctx, "8oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
          s.setString(1, m_itemType);
          s.setString(2, m_itemKey);
          s.setString(3, m_processKey);
          oracleContext.oracleExecuteUpdate();
        }
        finally {
          oracleContext.oracleClose();
        }
      }
    }
    else {
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wf_engine.startprocess( :1 ,  :2 )\n      \n; END;";
        s = oracleContext.prepareOracleStatement(ctx, "7oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setString(1, m_itemType);
        s.setString(2, m_itemKey);
        oracleContext.oracleExecuteUpdate();
      }
      finally {
        oracleContext.oracleClose();
      }
    }

    this.commitWorkflow();
    m_processStarted = true;
  }

  private void abortProcessFlow(int result)
    throws SQLException {

    // Maps result 1 to OK, 2 to OK_WITH_WARNINGS and anything else to FAILURE. monitorRun passes
    // 3, so the item is aborted with FAILURE. The abort is issued only while the status is null or
    // not COMPLETE, ERROR or MISSING, and it is committed at once.
    String status = this.getProcessFlowStatus();

    String resultString = "FAILURE";
    if (result == 1) {
      resultString = "OK";
    }
    else if (result == 2) {
      resultString = "OK_WITH_WARNINGS";
    }
    String _process = "";

    if (status == null
    || (!status.equals("COMPLETE")
    &&  !status.equals("ERROR")
    &&  !status.equals("MISSING"))) {
      // throw the process into an abort
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wf_engine.abortprocess( :1 ,  :2 ,  :3 ,  :4 )\n      \n; END;";
        s = oracleContext.prepareOracleStatement(ctx, "9oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setString(1, m_itemType);
        s.setString(2, m_itemKey);
        s.setString(3, _process);
        s.setString(4, resultString);
        oracleContext.oracleExecuteUpdate();
      }
      finally {
        oracleContext.oracleClose();
      }
      this.commitWorkflow();
    }
  }

  private void suspendProcessFlow()
    throws SQLException {
    // Suspends only an item that is not terminal, a null status included, and commits. A finished
    // or missing item is left as it is, so executeStop can run against it and go on to monitoring
    // and auditing.
    String status = this.getProcessFlowStatus();

    if (status == null
    || (!status.equals("COMPLETE")
    &&  !status.equals("ERROR")
    &&  !status.equals("MISSING"))) {
      // suspend the process
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wf_engine.suspendprocess( :1 ,  :2 )\n      \n; END;";
        s = oracleContext.prepareOracleStatement(ctx, "10oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setString(1, m_itemType);
        s.setString(2, m_itemKey);
        oracleContext.oracleExecuteUpdate();
      }
      finally {
        oracleContext.oracleClose();
      }
      this.commitWorkflow();
    }
  }

  private void resumeProcessFlow()
    throws SQLException {
    // Resumes only an item in SUSPEND status. It neither commits nor sets m_processStarted.
    String status = this.getProcessFlowStatus();

    if (status != null && status.equals("SUSPEND")) {
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wf_engine.resumeprocess( :1 ,  :2 )\n      \n; END;";
        s = oracleContext.prepareOracleStatement(ctx, "11oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setString(1, m_itemType);
        s.setString(2, m_itemKey);
        oracleContext.oracleExecuteUpdate();
      }
      finally {
        oracleContext.oracleClose();
      }
    }
  }

  private String getProcessFlowStatus()
    throws SQLException {
    // Asks wb_rt_workflow_util_11g.get_processflow_status for the item's status string. Callers
    // compare it with ACTIVE, SUSPEND, COMPLETE, ERROR and MISSING, and handle null separately.
    String status = null;

    DefaultContext ctx = m_workflowContext;
    if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
    OracleCallableStatement s = null;
    try {
      String theSqlTS =
        "BEGIN :1 := wb_rt_workflow_util_11g.get_processflow_status( :2 ,  :3 )  \n    \n; END;";
      s = oracleContext.prepareOracleCall(ctx, "12oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
      if (oracleContext.isNew()) {
        s.registerOutParameter(1, java.sql.Types.VARCHAR);
      }
      s.setString(2, m_itemType);
      s.setString(3, m_itemKey);
      oracleContext.oracleExecuteUpdate();
      status = s.getString(1);
    }
    finally {
      oracleContext.oracleClose();
    }

    return (status);
  }

  private String checkActivityStatus()
    throws InfrastructureException,
           SQLException {

    // Returns the item status after housekeeping. A terminal status unregisters the stream
    // interests, checked both before and after the work. Only for an ACTIVE item under a command
    // other than 22002 does it call wf_engine.ProcessTimeout for the item type, walk the errored
    // activities, act on the command returned for each new error, and warn if errors remain. The
    // status is read again at the end, so the caller sees the state after any retries or abort.
    String status = this.getProcessFlowStatus();

    // unregister any interests as soon as an ending status is received
    if (status != null
    && (status.equals("COMPLETE")
    ||  status.equals("ERROR")
    ||  status.equals("MISSING"))) {
      this.unregisterAllInterests();
    }

    // check if an abort has been requested
    if (getExecCommand() != 22002
    && status != null && status.equals("ACTIVE")) {
      {
        DefaultContext ctx = m_workflowContext;
        if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
        sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
        OraclePreparedStatement s = null;
        try {
          String theSqlTS =
            "BEGIN wf_engine.ProcessTimeout( :1 )\n      \n; END;";
          s = oracleContext.prepareOracleStatement(ctx, "13oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
          s.setString(1, m_itemType);
          oracleContext.oracleExecuteUpdate();
        }
        finally {
          oracleContext.oracleClose();
        }
      }

      // have a look at all errored activities in this process
      Hashtable _newErroredActivities = new Hashtable();
      ActivityErrorDetails _activityErrorDetails = getErroredWFActivityIter();
      boolean _hasNewError = false;

      try {
        error_loop:
        while (_activityErrorDetails != null && _activityErrorDetails.next()) {
          Integer _activityId = _activityErrorDetails.activity_id();
          String _beginDate = _activityErrorDetails.begin_date();
          String _activityLabel = _activityErrorDetails.activity_label();
          _activityErrorDetails.result();
          _activityErrorDetails.error_name();
          String _errorMessage = _activityErrorDetails.error_message();
          String _errorStack = _activityErrorDetails.error_stack();

          // remove the activity identifier from the old listing
          // and check if we have an entry for the current identifier
          String _lastDateBegun = (String)m_erroredActivities.remove(_activityId);

          if (_lastDateBegun != null && _lastDateBegun.equals(_beginDate)) {
            // we have already reported this error

            // now push this error up into the local listing
            // with same date so we can check for new errors later
            _newErroredActivities.put(_activityId, _beginDate);
            continue;
          }

          // this is a new error so report it
          _hasNewError = true;

          // Each new error becomes one task message on the platform at severity 7003. It holds an
          // optional localised line naming the activity label, then the error message and the
          // error stack when present, and is closed by message_end. A null message id is passed as
          // SQL NULL to every line.
          try {
            Integer _messageId = null;
            {
              DefaultContext ctx = m_platformContext;
              if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
              sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
              OracleCallableStatement s = null;
              try {
                String theSqlTS =
                  "BEGIN :1 := wb_rt_message_feedback.task_message( :2 ,  :3 )  \n              \n; END;";
                s = oracleContext.prepareOracleCall(ctx, "14oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
                if (oracleContext.isNew()) {
                  s.registerOutParameter(1, java.sql.Types.INTEGER);
                }
                s.setLong(2, m_auditId);
                s.setInt(3, m_serverity_error);
                oracleContext.oracleExecuteUpdate();
                _messageId = new Integer(s.getInt(1));
                if (s.wasNull()) _messageId = null;
              }
              finally {
                oracleContext.oracleClose();
              }
            }

            // now start reporting all information for the feedback
            if (_activityLabel != null && _activityLabel.length() > 0) {
              Object[] args = {_activityLabel};
              String _messageText = OWARuntimeException.getNLS(OWARuntimeException.InternalWorkflowExecutionError, args);

              if (_messageText != null && _messageText.length() > 0) {
                DefaultContext ctx = m_platformContext;
                if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
                sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
                OraclePreparedStatement s = null;
                try {
                  String theSqlTS =
                    "BEGIN wb_rt_message_feedback.message_line( :1 ,  :2 )\n                  \n; END;";
                  s = oracleContext.prepareOracleStatement(ctx, "15oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
                  if (_messageId == null) {
                    s.setNull(1, java.sql.Types.INTEGER);
                  }
                  else {
                    s.setInt(1, _messageId.intValue());
                  }
                  s.setString(2, _messageText);
                  oracleContext.oracleExecuteUpdate();
                }
                finally {
                  oracleContext.oracleClose();
                }
              }
            }

            // print the error message information so we find it later
            if (_errorMessage != null) {
              DefaultContext ctx = m_platformContext;
              if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
              sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
              OraclePreparedStatement s = null;
              try {
                String theSqlTS =
                  "BEGIN wb_rt_message_feedback.message_line( :1 ,  :2 )\n                \n; END;";
                s = oracleContext.prepareOracleStatement(ctx, "16oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
                if (_messageId == null) {
                  s.setNull(1, java.sql.Types.INTEGER);
                }
                else {
                  s.setInt(1, _messageId.intValue());
                }
                s.setString(2, _errorMessage);
                oracleContext.oracleExecuteUpdate();
              }
              finally {
                oracleContext.oracleClose();
              }
            }

            // print the stack trace for the error message
            if (_errorStack != null) {
              DefaultContext ctx = m_platformContext;
              if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
              sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
              OraclePreparedStatement s = null;
              try {
                String theSqlTS =
                  "BEGIN wb_rt_message_feedback.message_line( :1 ,  :2 )\n                \n; END;";
                s = oracleContext.prepareOracleStatement(ctx, "17oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
                if (_messageId == null) {
                  s.setNull(1, java.sql.Types.INTEGER);
                }
                else {
                  s.setInt(1, _messageId.intValue());
                }
                s.setString(2, _errorStack);
                oracleContext.oracleExecuteUpdate();
              }
              finally {
                oracleContext.oracleClose();
              }
            }

            // now it is possible to conclude the message for this activity
            // and get the command for it
            int _command = 22004;
            {
              DefaultContext ctx = m_platformContext;
              if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
              sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
              OracleCallableStatement s = null;
              try {
                String theSqlTS =
                  "BEGIN :1 := wb_rt_message_feedback.message_end( :2 ) \n              \n; END;";
                s = oracleContext.prepareOracleCall(ctx, "18oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
                if (oracleContext.isNew()) {
                  s.registerOutParameter(1, java.sql.Types.INTEGER);
                }
                if (_messageId == null) {
                  s.setNull(2, java.sql.Types.INTEGER);
                }
                else {
                  s.setInt(2, _messageId.intValue());
                }
                oracleContext.oracleExecuteUpdate();
                _command = s.getInt(1);
                if (s.wasNull()) throw new SQLNullException();
              }
              finally {
                oracleContext.oracleClose();
              }
            }

            commitPlatform();

            // 22001 retries the activity and leaves it out of the new map, so the next walk treats
            // it as new. 22002 requests an abort and stops the walk, leaving later rows out of the
            // new map. Any other command records the activity, so the same error is not reported
            // again.
            switch (_command) {
              case 22001 :
                // the failed activity will be retried
                retryErroredActivity(_activityId);
                break;

              case 22002 :
                // an abort has been indicated
                abort();
                break error_loop;

              default :
                // make sure the entry is still valid if control returns here
                // i.e in a skip or continue case
                _newErroredActivities.put(_activityId, _beginDate);
            }
          }
          catch (Exception e) {
            // Any failure while reporting ends the walk as InfrastructureException. The finally
            // still closes the iterator and swaps in the new map.
            throw new InfrastructureException(e);
          }
        }
      }
      finally {
        try {
          if (_activityErrorDetails != null) {
            _activityErrorDetails.close();
          }
        }
        catch (Throwable t) {
        }
        // The swap runs even after an abort or failure, so the map always holds only the
        // activities recorded in the latest walk.
        m_erroredActivities = _newErroredActivities;
      }

      // report if errored activities remain after a new error was found
      int _erroredActivities = countErroredWfActivities();
      // The 7001 warning is reported only when this walk found a new error, errors still remain
      // after it, and no abort is pending. A null process key is shown as the text null.
      if (_erroredActivities > 0 && (isAbortRequested() == false) && _hasNewError == true) {
        String _processKey = m_processKey;
        if (_processKey == null) {
          _processKey = "null";
        }
        Object[] args = {_processKey};
        m_context.reportMessage(7001, OWARuntimeException.OWFProcessStillHasErroredActivities, args);
      }
    }

    status = this.getProcessFlowStatus();

    // unregister any interests as soon as an ending status is received
    if (status != null
    && (status.equals("COMPLETE")
    ||  status.equals("ERROR")
    ||  status.equals("MISSING"))) {
      this.unregisterAllInterests();
    }

    return (status);
  }

  // commit outstanding transactions in workflow
  private void commitWorkflow() throws SQLException {
    (m_workflowContext.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : m_workflowContext.getExecutionContext().getOracleContext()).oracleCommit(m_workflowContext);
  }

  // retry all the current errored activities for this execution
  private void retryErroredActivities() {
    // Retries every activity remembered in m_erroredActivities from an earlier walk of this
    // object. The map starts empty on a new object, so this only acts on a rerun pass. Each
    // failure is traced and the loop continues.
    Enumeration _actIter = m_erroredActivities.keys();
    while(_actIter.hasMoreElements()) {
      Integer _actId = (Integer)_actIter.nextElement();
      try {
        this.retryErroredActivity(_actId);
      }
      catch(Exception e) {
        this.trace(e);
      }
    }
  }

  private void retryErroredActivity(Integer actId) throws SQLException {
    // A null id does nothing. Otherwise the id is turned into an activity label with
    // wf_engine.getactivitylabel and passed to the label overload.
    if (actId != null) {
      String _activityLabel = null;
      {
        DefaultContext ctx = m_workflowContext;
        if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
        sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
        OracleCallableStatement s = null;
        try {
          String theSqlTS =
            "BEGIN :1 := wf_engine.getactivitylabel( :2 )  \n      \n; END;";
          s = oracleContext.prepareOracleCall(ctx, "19oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
          if (oracleContext.isNew()) {
            s.registerOutParameter(1, java.sql.Types.VARCHAR);
          }
          if (actId == null) {
            s.setNull(2, java.sql.Types.INTEGER);
          }
          else {
            s.setInt(2, actId.intValue());
          }
          oracleContext.oracleExecuteUpdate();
          _activityLabel = s.getString(1);
        }
        finally {
          oracleContext.oracleClose();
        }
      }
      retryErroredActivity(_activityLabel);
    }
  }

  private void retryErroredActivity(String activityLabel) throws SQLException {
    // Calls wf_engine.handleerror with RETRY for the label and commits at once. A null or empty
    // label, for example an id without a label, does nothing.
    if (activityLabel != null && activityLabel.length() > 0) {
      // build the handleerror command and retry this activity
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wf_engine.handleerror( :1 ,  :2 ,  :3 , 'RETRY', '')\n      \n; END;";
        s = oracleContext.prepareOracleStatement(ctx, "20oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setString(1, m_itemType);
        s.setString(2, m_itemKey);
        s.setString(3, activityLabel);
        oracleContext.oracleExecuteUpdate();
      }
      finally {
        oracleContext.oracleClose();
      }
      this.commitWorkflow();
    }
  }

  // roll back any uncommited transactions in workflow
  private void rollbackWorkflow() throws OWAFatalRuntimeException {

    // Does nothing before a workflow context exists. A failed rollback is fatal only when the
    // connection no longer pings; on a live connection it is traced and otherwise ignored.
    if (m_workflowContext != null) {
      try {
        (m_workflowContext.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : m_workflowContext.getExecutionContext().getOracleContext()).oracleRollback(m_workflowContext);
      }
      catch (Exception se) {
        if (!isConnectionOK(m_workflowContext)) {
          throw new OWAFatalRuntimeException(OWARuntimeException.OWFFailedToRollbackWorkflow, se);
        }
        else {
          // dont do anything
          this.trace(se);
        }
      }
    }
  }

  // commit outstanding transactions in platform
  private void commitPlatform() throws InfrastructureException {
    // Commits the platform connection's transaction. Any failure, including the
    // NullPointerException from a null platform context, becomes InfrastructureException.
    try {
      (m_platformContext.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : m_platformContext.getExecutionContext().getOracleContext()).oracleCommit(m_platformContext);
    }
    catch (Exception pe) {
      throw new InfrastructureException(pe);
    }
  }

  // roll back any uncommited transactions in platform
  private void rollbackPlatform() throws InfrastructureException {
    // Wraps failures the same way as commitPlatform. execute's finally guards it separately from
    // the workflow rollback.
    try {
      (m_platformContext.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : m_platformContext.getExecutionContext().getOracleContext()).oracleRollback(m_platformContext);
    }
    catch (Exception pe) {
      throw new InfrastructureException(pe);
    }
  }

  // delete old global streams for this execution
  private void dropStreams() throws InfrastructureException {
    try {
      // Drops the stream at most once. After the commit the id is reset to -1, so the call in
      // execute's finally does nothing when no stream was obtained or it was already dropped.
      if (m_processStream != -1) {
        // drop old stream for notifications
        {
          DefaultContext ctx = m_platformContext;
          if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
          sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
          OraclePreparedStatement s = null;
          try {
            String theSqlTS =
              "BEGIN wb_rt_notification.drop_stream( :1 )\n        \n; END;";
            s = oracleContext.prepareOracleStatement(ctx, "21oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
            s.setLong(1, m_processStream);
            oracleContext.oracleExecuteUpdate();
          }
          finally {
            oracleContext.oracleClose();
          }
        }

        this.commitPlatform();
        m_processStream = -1;
      }
    }
    catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  // the execution is suspended or completed
  // all interests are removed
  private void unregisterAllInterests()
    throws InfrastructureException {
    try {
      // Deletes every wb_rt_notification_components row for this stream and commits, but keeps the
      // stream itself; dropStreams removes it at the end of execute. With no stream (-1) nothing
      // happens.
      if (m_processStream != -1) {
        // unregister all interests for this stream
        {
          DefaultContext ctx = m_platformContext;
          if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
          sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
          OraclePreparedStatement s = null;
          String theSqlTS =
            "delete from wb_rt_notification_components\n          where\n            stream_id =  :1";
          try {
            s = oracleContext.prepareOracleBatchableStatement(ctx, "22oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
            s.setLong(1, m_processStream);
            oracleContext.oracleExecuteBatchableUpdate();
          }
          finally {
            oracleContext.oracleClose();
          }
        }

        // make sure changes are committed in the database
        this.commitPlatform();
      }
    }
    catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  private int waitForNotification(int waitTimeout)
    throws InfrastructureException {
    int _notifyEventType;

    // if a previous event was received
    // return again the same one until it has been specificly invalidated
    if (m_notifyEventType != -1) {
      // Returning the cached event without waiting keeps a received but unhandled event alive
      // across failures, until monitorRun or readCachedData clears it.
      return m_notifyEventType;
    }

    Long notify_auditId = null;
    Long _childAuditId = null;

    try {
      notify_auditId = null;

      // make sure we commit the transaction with no more pending changes
      this.commitPlatform();
      this.commitWorkflow();

      DefaultContext ctx = m_platformContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OracleCallableStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wb_rt_notification.wait( :1 ,  :2 , \n           :3 ,  :4 ,  :5 )\n      \n; END;";
        s = oracleContext.prepareOracleCall(ctx, "23oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        if (oracleContext.isNew()) {
          s.registerOutParameter(2, java.sql.Types.INTEGER);
          s.registerOutParameter(3, java.sql.Types.BIGINT);
          s.registerOutParameter(4, java.sql.Types.BIGINT);
        }
        s.setLong(1, m_processStream);
        // The timeout is passed as given. monitorRun passes m_waitTimeout, or 0 once the item is
        // finished or a stop is in progress.
        s.setInt(5, waitTimeout);
        oracleContext.oracleExecuteUpdate();
        _notifyEventType = s.getInt(2);
        // A null event type is raised as a failure and wrapped below. A null child audit id is
        // stored as -1.
        if (s.wasNull()) throw new SQLNullException();
        notify_auditId = new Long(s.getLong(3));
        if (s.wasNull()) notify_auditId = null;
        _childAuditId = new Long(s.getLong(4));
        if (s.wasNull()) _childAuditId = null;
      }
      finally {
        oracleContext.oracleClose();
      }
    }
    catch (Exception e) {
      throw new InfrastructureException(e);
    }

    if (_childAuditId != null) {
      m_childAuditId = _childAuditId.longValue();
    }
    else {
      m_childAuditId = -1;
    }

    // make sure the event can be found again if we fail before the notification is acknowledged
    m_notifyEventType = _notifyEventType;

    // this will ensure that the notification data is stored safely in the audit system information
    this.writeCachedData(m_notifyEventType, m_childAuditId);
    // The event and the child id are saved and committed before returning, so if handling the
    // event fails, readCachedData can recover it on the next pass.
    this.commitPlatform();

    return (_notifyEventType);
  }

  private String getChildResult()
    throws InfrastructureException {

    // Returns return_result of the child execution named by m_childAuditId, using select-into
    // rules. notifyChild uses it as the default activity result. Any failure becomes
    // InfrastructureException.
    String _child_result = null;
    try {
      DefaultContext ctx = m_platformContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      OracleResultSet rtResultSet = null;
      try {
        String theSqlTS =
          "select\n          return_result\n         \n        from \n          wb_rt_audit_executions\n        where\n          audit_execution_id =  :1";
        s = oracleContext.prepareOracleStatement(ctx, "24oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        if (oracleContext.isNew()) {
          s.setFetchSize(2);
        }
        s.setLong(1, m_childAuditId);
        rtResultSet = oracleContext.oracleExecuteQuery();
        if (rtResultSet.getMetaData().getColumnCount() != 1) { RuntimeRefErrors.raise_WRONG_NUM_COLS(1, rtResultSet.getMetaData().getColumnCount()); }
        if (!rtResultSet.next()) { RuntimeRefErrors.raise_NO_ROW_SELECT_INTO(); }
        _child_result = rtResultSet.getString(1);
        if (rtResultSet.next()) { RuntimeRefErrors.raise_MULTI_ROW_SELECT_INTO(); }
      }
      finally {
        if (rtResultSet != null) {
          rtResultSet.close();
        }
        oracleContext.oracleClose();
      }
    }
    catch (Exception e) {
      throw new InfrastructureException(e);
    }

    return (_child_result);
  }

  private int countExecutingChildren()
    throws InfrastructureException {
    // Counts child executions of this audit id whose audit status is m_busy. A null count throws,
    // and any failure is wrapped as InfrastructureException.
    int _childcount = -1;
    try {
      DefaultContext ctx = m_platformContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      OracleResultSet rtResultSet = null;
      try {
        String theSqlTS =
          "select\n          count(*)\n         \n        from \n          wb_rt_audit_executions\n        where\n          parent_audit_execution_id =  :1  and\n          audit_status =  :2";
        s = oracleContext.prepareOracleStatement(ctx, "25oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        if (oracleContext.isNew()) {
          s.setFetchSize(2);
        }
        s.setLong(1, m_auditId);
        s.setInt(2, m_busy);
        rtResultSet = oracleContext.oracleExecuteQuery();
        if (rtResultSet.getMetaData().getColumnCount() != 1) { RuntimeRefErrors.raise_WRONG_NUM_COLS(1, rtResultSet.getMetaData().getColumnCount()); }
        if (!rtResultSet.next()) { RuntimeRefErrors.raise_NO_ROW_SELECT_INTO(); }
        _childcount = rtResultSet.getInt(1);
        if (rtResultSet.wasNull()) { throw new SQLNullException(); }
        if (rtResultSet.next()) { RuntimeRefErrors.raise_MULTI_ROW_SELECT_INTO(); }
      }
      finally {
        if (rtResultSet != null) {
          rtResultSet.close();
        }
        oracleContext.oracleClose();
      }
    }
    catch (Exception e) {
      throw new InfrastructureException(e);
    }

    return (_childcount);
  }

  private String getActivityLabel(long activityId)
    throws SQLException {

    // look up the activity label for this activity id
    String _activityLabel = null;
    // Maps a workflow activity instance id to its label with wf_engine.getactivitylabel.
    // completeactivity and ActiveInstanceId take the label, not the id.
    DefaultContext ctx = m_workflowContext;
    if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
    OracleCallableStatement s = null;
    try {
      String theSqlTS =
        "BEGIN :1 := wf_engine.getactivitylabel( :2 )  \n    \n; END;";
      s = oracleContext.prepareOracleCall(ctx, "26oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
      if (oracleContext.isNew()) {
        s.registerOutParameter(1, java.sql.Types.VARCHAR);
      }
      s.setLong(2, activityId);
      oracleContext.oracleExecuteUpdate();
      _activityLabel = s.getString(1);
    }
    finally {
      oracleContext.oracleClose();
    }

    return (_activityLabel);
  }

  private void notifyChild() throws SQLException, InfrastructureException {

    // Handles a notification from child m_childAuditId. It finds the workflow activity the child
    // ran for, and copies the child's parameters to that activity when the workflow confirms it is
    // the notified instance. It then completes the activity with the child's result. Finding the
    // activity id, its label and the child result can fail the call; most later failures are
    // traced or ignored.
    String _activityLabel = null;
    String _activityId = null;
    long _activityIdVal = -1;
    Long _wfactivityId = null;
    boolean _thrown = false;

    // find the activity id from the audit information
    try {
      // The child's external audit id holds the activity id. If it is missing or empty, the
      // child's activity_id context attribute is tried. If that is also empty and the first read
      // threw, the read is repeated so that its exception propagates.
      _activityId = getExternalAuditId(m_childAuditId);
    } catch(Throwable t) {
      _thrown = true;
    }
    if (_activityId == null || _activityId.length() == 0) {
      // the context attribute of the child is the backup in case the standard route failed
      String _cntxtActivityId = null;
      try {
        _cntxtActivityId = getChildTextualContextAttribute("activity_id", m_childAuditId);
      }
      catch(Throwable t2) {
      }
      if (_cntxtActivityId != null && _cntxtActivityId.length() != 0) {
        _activityId = _cntxtActivityId;
      }
      else if (_thrown) {
        // call one more time so that the error is reported
        _activityId = getExternalAuditId(m_childAuditId);
      }
    }

    // If neither source gave a value and the first read did not throw, _activityId is null here
    // and Long.parseLong throws NumberFormatException out of notifyChild.
    _activityIdVal = Long.parseLong(_activityId);

    // look up the activity label for this activity id
    _activityLabel = this.getActivityLabel(_activityIdVal);

    // use the result returned from the child
    // unless it is overridden by a result parameter
    String _activityResult = this.getChildResult();

    try {
      // first lookup and verify that the found activity id is equal to the activity id we received.
      {
        // Wf_Process_Activity.ActiveInstanceId looks up the instance of the labelled activity that
        // is in the notified state for this item. Parameters are transferred only if that id
        // equals the one found above. When they differ, no parameters are copied, but
        // completeactivity below is still called.
        DefaultContext ctx = m_workflowContext;
        if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
        sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
        OracleCallableStatement s = null;
        try {
          String theSqlTS =
            "BEGIN :1 := Wf_Process_Activity.ActiveInstanceId( :2 ,  :3 ,\n                    :4 , wf_engine.eng_notified) \n      \n; END;";
          s = oracleContext.prepareOracleCall(ctx, "27oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
          if (oracleContext.isNew()) {
            s.registerOutParameter(1, java.sql.Types.BIGINT);
          }
          s.setString(2, m_itemType);
          s.setString(3, m_itemKey);
          s.setString(4, _activityLabel);
          oracleContext.oracleExecuteUpdate();
          _wfactivityId = new Long(s.getLong(1));
          if (s.wasNull()) _wfactivityId = null;
        }
        finally {
          oracleContext.oracleClose();
        }
      }

      if (_wfactivityId != null && _wfactivityId.longValue() == _activityIdVal) {
        // only post if the workflow engine has confirmed our
        // identification of the active activity

        // these are the parameters going back from the executing child activity
        ParameterValuePair _outputParameterIter = null;
        try {
          DefaultContext ctx = m_platformContext;
          if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
          sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
          OraclePreparedStatement s = null;
          try {
            String theSqlTS =
              "select \n                ap.parameter_name,\n                ap.value,\n                ap.parameter_kind,\n                ap.value_mode,\n                eo.operator_name\n              from \n                wb_rt_audit_parameters ap,\n                wb_rt_audit_executions ae,\n                wb_rt_def_execution_operators eo\n              where\n                ap.audit_execution_id = ae.audit_execution_id and\n                ae.execution_operator_id = eo.execution_operator_id and\n                ap.parameter_scope = wb_rt_constants.PARAM_SCOPE_PARAM and\n                ae.audit_execution_id =  :1";
            s = oracleContext.prepareOracleStatement(ctx, "28oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
            s.setLong(1, m_childAuditId);
            _outputParameterIter = new ParameterValuePair(new OraRTResultSet(oracleContext.oracleExecuteQuery(), s, "28oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", null));
          }
          finally {
            oracleContext.oracleCloseQuery();
          }
        }
        catch (Exception oe) {
          throw new InfrastructureException(oe);
        }

        try {
          // Parameters of kind 4001 are filtered and renamed. item_key and item_type are skipped.
          // A non-empty result replaces the child's return result and is not written. A timeout on
          // a PreOwfNotification operator is converted to whole minutes. The rest get a CFG:
          // prefix, and parameters of other kinds keep their names.
          while (_outputParameterIter != null && (true == _outputParameterIter.next())) {
            String _parameterName = _outputParameterIter.parameter_name();
            Long _parameterKind = _outputParameterIter.parameter_kind();
            Long _valueMode = _outputParameterIter.value_mode();
            String _value = _outputParameterIter.value();
            String _operatorName = _outputParameterIter.operator_name();

            // A null value becomes an empty string before any filtering, so a result parameter
            // with no value never overrides the child's result.
            if(_value == null) {
              _value = "";
            }

            // dont save empty parameter names
            if (_parameterName != null && _parameterName.length() != 0) {
              // if this is a system parameter prefix
              if (_parameterKind != null && _parameterKind.equals(new Long(4001L))) {
                // these are not allowed to be transferred through an activity
                if (_parameterName.equalsIgnoreCase("item_key")) {
                  continue;
                }

                // these we cannot tweak since they are already for the arriving activity
                if (_parameterName.equalsIgnoreCase("item_type")) {
                  continue;
                }

                // the result is a given and should be transferred
                if (_parameterName.equalsIgnoreCase("result")) {
                  if (_value != null && _value.length() > 0) {
                    _activityResult = _value;
                  }
                  continue;
                }

                // the timeout of a notification is converted from seconds to minutes
                if (_parameterName.equalsIgnoreCase("timeout")
                && _operatorName.equalsIgnoreCase("PreOwfNotification")) {
                  // Seconds are divided by 60 and rounded up: 90 becomes 2, 120 becomes 2, 30
                  // becomes 1 and 0 stays 0. A value that does not parse becomes empty.
                  try {
                    double _timeout = Long.parseLong(_value);
                    _value = "" + (long)Math.ceil(_timeout / 60);
                  }
                  catch(Throwable t) {
                    // a value that is not a number is of no use
                    _value = "";
                  }
                }

                // prefix all regular parameters with this value
                // for later recognition
                _parameterName = "CFG:" + _parameterName;
              }

              // Only parameters whose value mode is 26002 are written to the activity. A failed
              // write for one parameter is ignored, and the loop moves on to the next one.
              if (_valueMode != null && _valueMode.equals(new Long(26002L))) {
                try {
                  DefaultContext ctx = m_workflowContext;
                  if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
                  sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
                  OraclePreparedStatement s = null;
                  try {
                    String theSqlTS =
                      "BEGIN wb_rt_workflow_util_11g.audit_activity_output_param( :1 ,  :2 , \n                     :3 ,  :4 ,  :5 )\n                \n; END;";
                    s = oracleContext.prepareOracleStatement(ctx, "29oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
                    s.setString(1, m_itemType);
                    s.setString(2, m_itemKey);
                    s.setLong(3, _activityIdVal);
                    s.setString(4, _parameterName);
                    s.setString(5, _value);
                    oracleContext.oracleExecuteUpdate();
                  }
                  finally {
                    oracleContext.oracleClose();
                  }
                }
                catch (SQLException oe) {
                  // if the parameter cannot be audited just continue
                }
              }
            }
          }
        }
        catch (SQLException e) {
          throw new InfrastructureException(e);
        }
        finally {
          try {if (_outputParameterIter != null) {_outputParameterIter.close();}} catch(Throwable t) {}
        }
      }
    }
    catch (SQLException ce) {
      // Only a SQL failure in the ActiveInstanceId lookup arrives here. It is traced, and the
      // activity is still completed below. Failures fetching or walking the parameters are raised
      // as InfrastructureException and end the call.
      this.trace(ce);
    }

    String _resultType = null;
    // The result type is looked up with the activity id as a string. A failure leaves it null,
    // which does not by itself force #NULL below.
    try {
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OracleCallableStatement s = null;
      try {
        String theSqlTS =
          "BEGIN :1 := wb_rt_workflow_util_11g.get_activity_result_type( :2 ,  :3 , \n           :4 )  \n      \n; END;";
        s = oracleContext.prepareOracleCall(ctx, "30oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        if (oracleContext.isNew()) {
          s.registerOutParameter(1, java.sql.Types.VARCHAR);
        }
        s.setString(2, m_itemType);
        s.setString(3, m_itemKey);
        s.setString(4, _activityId);
        oracleContext.oracleExecuteUpdate();
        _resultType = s.getString(1);
      }
      finally {
        oracleContext.oracleClose();
      }
    }
    catch (SQLException ee) {
      // cannot find the result type
    }

    // this is to ensure that the value is inserted even if empty
    // to overwrite already stored old values
    if (_activityResult == null
    || (_resultType != null && _resultType.equals("*"))) {
      // A null result, or a result type of *, is sent as #NULL. For example, a child with no
      // return_result and no result parameter completes the activity with #NULL.
      _activityResult = "#NULL";
    }

    // this is the result of the activity
    try {
      // A failed completeactivity is only traced. monitorRun still deactivates the child and
      // commits the workflow afterwards.
      DefaultContext ctx = m_workflowContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wf_engine.completeactivity( :1 ,  :2 , \n           :3 ,  :4 )\n      \n; END;";
        s = oracleContext.prepareOracleStatement(ctx, "31oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setString(1, m_itemType);
        s.setString(2, m_itemKey);
        s.setString(3, _activityLabel);
        s.setString(4, _activityResult);
        oracleContext.oracleExecuteUpdate();
      }
      finally {
        oracleContext.oracleClose();
      }
    }
    catch (SQLException ce) {
      // if we have an error here dont take the execution down for it
      this.trace(ce);
    }
  }

  private void audit_process_output_params()
    throws InfrastructureException {

    // Pulls the final value of each output parameter of this execution from the workflow item and
    // records it in the platform audit. item_key and item_type system parameters are skipped.
    // Other kind-4001 parameters are looked up and recorded under their CFG: name. A null workflow
    // value is recorded as an empty string. A SQL failure for one parameter skips that parameter,
    // and nothing is committed here.
    ParameterValuePair _outputParameterIter = null;
    try {
      // fetch all output parameters of the workflow
      DefaultContext ctx = m_platformContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "select \n            ap.parameter_name,\n            ap.value,\n            ap.parameter_kind,\n            ap.value_mode,\n            eo.operator_name\n          from \n            wb_rt_audit_parameters ap, \n            wb_rt_audit_executions ae,\n            wb_rt_def_execution_operators eo\n          where\n            ap.audit_execution_id = ae.audit_execution_id and\n            ae.execution_operator_id = eo.execution_operator_id and\n            ap.parameter_scope = wb_rt_constants.PARAM_SCOPE_PARAM and\n            ap.value_mode = wb_rt_constants.PARAM_VALUE_OUTPUT and\n            ae.audit_execution_id =  :1";
        s = oracleContext.prepareOracleStatement(ctx, "32oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setLong(1, m_auditId);
        _outputParameterIter = new ParameterValuePair(new OraRTResultSet(oracleContext.oracleExecuteQuery(), s, "32oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", null));
      }
      finally {
        oracleContext.oracleCloseQuery();
      }
    }
    catch (Exception oe) {
      // if we cannot find the iterator
      // stop processing
      throw new InfrastructureException(oe);
    }

    try {
      while (_outputParameterIter != null && (true == _outputParameterIter.next())) {
        String _parameterName = _outputParameterIter.parameter_name();
        Long _parameterKind = _outputParameterIter.parameter_kind();
        String _value = null;

        // dont save empty parameter names
        if (_parameterName != null && _parameterName.length() != 0) {
          // if this is a system parameter prefix
          if (_parameterKind != null && _parameterKind.equals(new Long(4001L))) {
            // these are not allowed to be transferred through an activity
            if (_parameterName.equalsIgnoreCase("item_key")) {
              continue;
            }

            // these we cannot tweak since they are already for the arriving activity
            if (_parameterName.equalsIgnoreCase("item_type")) {
              continue;
            }

            // prefix all regular parameters with this value
            // for later recognition
            _parameterName = "CFG:" + _parameterName;
          }

          try {
            {
              DefaultContext ctx = m_workflowContext;
              if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
              sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
              OracleCallableStatement s = null;
              try {
                String theSqlTS =
                  "BEGIN :1 := wb_rt_workflow_util_11g.get_process_param( :2 ,  :3 , \n               :4 )  \n          \n; END;";
                s = oracleContext.prepareOracleCall(ctx, "33oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
                if (oracleContext.isNew()) {
                  s.registerOutParameter(1, java.sql.Types.VARCHAR);
                }
                s.setString(2, m_itemType);
                s.setString(3, m_itemKey);
                s.setString(4, _parameterName);
                oracleContext.oracleExecuteUpdate();
                _value = s.getString(1);
              }
              finally {
                oracleContext.oracleClose();
              }
            }

            if (_value == null) {
              _value = "";
            }

            {
              DefaultContext ctx = m_platformContext;
              if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
              sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
              OraclePreparedStatement s = null;
              try {
                String theSqlTS =
                  "BEGIN wb_rt_execution_feedback.output_parameter( :1 ,  :2 , \n               :3 ,  :4 )\n          \n; END;";
                s = oracleContext.prepareOracleStatement(ctx, "34oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
                s.setLong(1, m_auditId);
                s.setString(2, _parameterName);
                if (_parameterKind == null) {
                  s.setNull(3, java.sql.Types.BIGINT);
                }
                else {
                  s.setLong(3, _parameterKind.longValue());
                }
                s.setString(4, _value);
                oracleContext.oracleExecuteUpdate();
              }
              finally {
                oracleContext.oracleClose();
              }
            }
          }
          catch (SQLException se) {
            // parameters unknown to the workflow are skipped
          }
        }
      }
    }
    catch (SQLException e) {
      throw new InfrastructureException(e);
    }
    finally {
      try {if (_outputParameterIter != null) {_outputParameterIter.close();}} catch(Throwable t) {}
    }
  }

  private void audit_process_input_params()
    throws InfrastructureException {

    // Works like the output audit in the other direction. Each input parameter value of this
    // execution is written into the workflow item with set_process_param. item_key and item_type
    // system parameters are skipped, and the other system parameters get the CFG: prefix. A null
    // value is written as empty, and a parameter the workflow rejects is skipped.
    // defineProcessFlow commits afterwards.
    ParameterValuePair _inputParameterIter = null;
    try {
      // fetch all input parameters of the workflow
      DefaultContext ctx = m_platformContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "select \n            ap.parameter_name,\n            ap.value,\n            ap.parameter_kind,\n            ap.value_mode,\n            eo.operator_name\n          from \n            wb_rt_audit_parameters ap,\n            wb_rt_audit_executions ae,\n            wb_rt_def_execution_operators eo\n          where\n            ap.audit_execution_id = ae.audit_execution_id and\n            ae.execution_operator_id = eo.execution_operator_id and\n            ap.parameter_scope = wb_rt_constants.PARAM_SCOPE_PARAM and\n            ap.value_mode = wb_rt_constants.PARAM_VALUE_INPUT and\n            ap.audit_execution_id =  :1";
        s = oracleContext.prepareOracleStatement(ctx, "35oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setLong(1, m_auditId);
        _inputParameterIter = new ParameterValuePair(new OraRTResultSet(oracleContext.oracleExecuteQuery(), s, "35oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", null));
      }
      finally {
        oracleContext.oracleCloseQuery();
      }
    }
    catch (Exception oe) {
      // if we cannot find the iterator
      // stop processing
      throw new InfrastructureException(oe);
    }

    try {
      while (_inputParameterIter != null && (true == _inputParameterIter.next())) {
        String _parameterName = _inputParameterIter.parameter_name();
        Long _parameterKind = _inputParameterIter.parameter_kind();
        String _value = _inputParameterIter.value();

        // dont save empty parameter names
        if (_parameterName != null && _parameterName.length() != 0) {
          // if this is a system parameter prefix
          if (_parameterKind != null && _parameterKind.equals(new Long(4001L))) {
            // these are not allowed to be transferred through an activity
            if (_parameterName.equalsIgnoreCase("item_key")) {
              continue;
            }

            // these we cannot tweak since they are already for the arriving activity
            if (_parameterName.equalsIgnoreCase("item_type")) {
              continue;
            }

            // prefix all regular parameters with this value
            // for later recognition
            _parameterName = "CFG:" + _parameterName;
          }

          // if the value is an empty string or null allowed
          if (_value == null) {
            _value = "";
          }

          try {
            DefaultContext ctx = m_workflowContext;
            if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
            sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
            OraclePreparedStatement s = null;
            try {
              String theSqlTS =
                "BEGIN wb_rt_workflow_util_11g.set_process_param( :1 ,  :2 , \n               :3 ,  :4 )\n          \n; END;";
              s = oracleContext.prepareOracleStatement(ctx, "36oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
              s.setString(1, m_itemType);
              s.setString(2, m_itemKey);
              s.setString(3, _parameterName);
              s.setString(4, _value);
              oracleContext.oracleExecuteUpdate();
            }
            finally {
              oracleContext.oracleClose();
            }
          }
          catch (SQLException oe) {
            // parameters unknown to the workflow are skipped
          }
        }
      }
    }
    catch (SQLException e) {
      throw new InfrastructureException(e);
    }
    finally {
      try {if (_inputParameterIter != null) {_inputParameterIter.close();}} catch(Throwable t) {}
    }
  }

  private String getProcessCompletionCode() throws SQLException {
    // Reads the item's root status with wf_item_activity_status.root_status and returns the fourth
    // argument, the result code that lookupCompletionString maps. The status argument is not
    // returned.
    String _status = null;
    String _result = null;

    DefaultContext ctx = m_workflowContext;
    if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
    OracleCallableStatement s = null;
    try {
      String theSqlTS =
        "BEGIN wf_item_activity_status.root_status( :1 ,  :2 , \n         :3 ,  :4 )\n    \n; END;";
      s = oracleContext.prepareOracleCall(ctx, "37oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
      if (oracleContext.isNew()) {
        s.registerOutParameter(3, java.sql.Types.VARCHAR);
        s.registerOutParameter(4, java.sql.Types.VARCHAR);
      }
      s.setString(1, m_itemType);
      s.setString(2, m_itemKey);
      oracleContext.oracleExecuteUpdate();
      _status = s.getString(3);
      _result = s.getString(4);
    }
    finally {
      oracleContext.oracleClose();
    }

    return (_result);
  }

  private void deactivateChildExecution()
    throws InfrastructureException {
    // Calls wb_rt_execution.deactivate_execution for m_childAuditId once its notification has been
    // handled. Failures are traced and do not stop monitoring. The commit comes from monitorRun's
    // commitPlatform.
    try {
      DefaultContext ctx = m_platformContext;
      if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
      sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
      OraclePreparedStatement s = null;
      try {
        String theSqlTS =
          "BEGIN wb_rt_execution.deactivate_execution( :1 )\n      \n; END;";
        s = oracleContext.prepareOracleStatement(ctx, "38oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
        s.setLong(1, m_childAuditId);
        oracleContext.oracleExecuteUpdate();
      }
      finally {
        oracleContext.oracleClose();
      }
    }
    catch (Exception e) {
      this.trace(e);
    }
  }

  /** Commands all running child executions of this execution to abort.
    */
  public void abortChildren() {
    // Does nothing before the audit id is known. The children are executions with this execution
    // as parent and audit status m_busy. Each gets wb_rt_execution_control.abort followed by a
    // platform commit, and a failure for one child is traced before the next. A failure of the
    // query itself is traced as well.
    if (m_auditId != -1) {
      try {
        AuditIdList _auditIdListIter = null;

        // find all running child executions
        {
          DefaultContext ctx = m_platformContext;
          if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
          sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
          OraclePreparedStatement s = null;
          try {
            String theSqlTS =
              "select \n              audit_execution_id\n            from \n              wb_rt_audit_executions \n            where \n              parent_audit_execution_id =  :1  and\n              audit_status =  :2";
            s = oracleContext.prepareOracleStatement(ctx, "39oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
            s.setLong(1, m_auditId);
            s.setInt(2, m_busy);
            _auditIdListIter = new AuditIdList(new OraRTResultSet(oracleContext.oracleExecuteQuery(), s, "39oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", null));
          }
          finally {
            oracleContext.oracleCloseQuery();
          }
        }

        // send the abort command to these children
        try {
          while(_auditIdListIter != null &&
          (true == _auditIdListIter.next())) {
            Long _auditId = _auditIdListIter.audit_execution_id();
            try {
              DefaultContext ctx = m_platformContext;
              if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
              sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
              OraclePreparedStatement s = null;
              try {
                String theSqlTS =
                  "BEGIN wb_rt_execution_control.abort( :1 )\n              \n; END;";
                s = oracleContext.prepareOracleStatement(ctx, "40oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
                if (_auditId == null) {
                  s.setNull(1, java.sql.Types.BIGINT);
                }
                else {
                  s.setLong(1, _auditId.longValue());
                }
                oracleContext.oracleExecuteUpdate();
              }
              finally {
                oracleContext.oracleClose();
              }
            }
            catch (Exception e) {
              this.trace(e);
            }

            this.commitPlatform();
          }
        }
        finally {
          try {
            if (_auditIdListIter != null) {
              _auditIdListIter.close();
            }
          }
          catch (Throwable t) {
          }
        }
      }
      catch (Exception e) {
        this.trace(e);
      }
    }
  }

  public void abort() {
    // Only sets the flag. Running loops see it through isAbortRequested and getExecCommand at
    // their next check.
    m_abort = true;
  }

  private void trace(Exception e) {
    // Tracing failures are swallowed, so a failed trace does not replace the exception being
    // handled by the caller.
    try {
      TraceManager.trace(e);
    }
    catch(Throwable t) {
      // ignore tracing failures
    }
  }
  private void trace(String s) {
    try {
      TraceManager.trace(s);
    }
    catch(Throwable t) {
      // ignore tracing failures
    }
  }

  private void closeContext(DefaultContext context, boolean connectionHandling) {
    // connectionHandling is passed to DefaultContext.close: true also closes the underlying
    // connection, false keeps it open. A SQLException is traced, not thrown.
    try {
      if (context != null) {
        context.close(connectionHandling);
      }
    }
    catch (SQLException e) {
      this.trace(e);
    }
  }

  private String padIntegerAsString(int value, int minSize, char padChar) {
    // Left-pads with padChar up to minSize characters and never truncates. 7 with size 2 gives 07;
    // 123 with size 2 gives 123, because the loop bound is negative.
    StringBuffer _buffer = new StringBuffer(minSize);
    String _stringValue = String.valueOf(value);
    for(int i = 0; i < (minSize - _stringValue.length()); i++) {
      _buffer.append(padChar);
    }
    return (_buffer + _stringValue);
  }

  private String truncateDBString(String value, int maxSize) {
    String _finalValue = value;

    // Drops trailing characters one at a time until the byte size fits maxSize, but keeps at least
    // one character. With 2 bytes per character, abcdef (12 bytes) against 8 ends as abcd.
    while(_finalValue.length() > 1
    && getCalcTargetByteSize(_finalValue) > maxSize) {
      _finalValue = _finalValue.substring(0, _finalValue.length()-1);
    }

    return (_finalValue);
  }

  private int getCalcTargetByteSize(String str) {
    // Counts the bytes the string would take in the database character set. It uses the Java
    // encoding when one is known, and otherwise length times the bytes-per-character ratio. An
    // unsupported encoding also falls back to the ratio, and null counts as 0.
    if (str == null) {
      return 0;
    }
    else {
      String javaEnc = getJavaEncoding();
      if (javaEnc == null) {
        return (str.length() * getBytePerChar());
      }
      else {
        try {
          return (str.getBytes(javaEnc).length);
        }
        catch (UnsupportedEncodingException e) {
          TraceManager.trace(e);
          return (str.length() * getBytePerChar());
        }
      }
    }
  }

  private int getBytePerChar() {
    int iReturn = 1;

    // Caches the ratio once a character set is known. While it is unknown, 1 is returned without
    // caching, so a later call can try again.
    if (m_iBytesPerChar != null) {
      iReturn = m_iBytesPerChar.intValue();
    }
    else {
      String dbCharSet = getDBCharacterSet();
      if (dbCharSet == null) {
        iReturn = 1;
      }
      else {
        m_iBytesPerChar = new Integer(NLSCharacter.getRatio(JNLS.getCharsetID(dbCharSet), 1));

        if (m_iBytesPerChar != null) {
          iReturn = m_iBytesPerChar.intValue();
          TraceManager.trace("Workflow DB Bytes Per Character = " + m_iBytesPerChar.toString());
        }
        else {
          iReturn = 1;
        }
      }
    }

    return iReturn;
  }

  private String getJavaEncoding() {
    String _encoding = null;

    // Maps the database character set name to a Java charset name through NLSLocale and caches it.
    // A null mapping is not cached and returns null, which sends getCalcTargetByteSize to the byte
    // ratio.
    if (m_javaEncoding != null) {
      _encoding = m_javaEncoding;
    }
    else {
      String dbCharSet = getDBCharacterSet();
      if (dbCharSet == null) {
        _encoding = null;
      }
      else {
        m_javaEncoding = NLSLocale.getInstance().getJavaCharset(dbCharSet);
        if (m_javaEncoding != null) {
          _encoding = m_javaEncoding;
          TraceManager.trace("Workflow equivalent DB Java Encoding = " + _encoding);
        }
        else {
          _encoding = null;
        }
      }
    }

    return _encoding;
  }

  private String getDBCharacterSet() {
    String result = null;
    // Reads NLS_CHARACTERSET from v$nls_parameters over the platform connection and caches it. A
    // SQL failure is traced, and the finally stores null, which leaves the cache empty so the next
    // call queries again.
    if (m_dbCharacterSet != null) {
      result = m_dbCharacterSet;
    }
    else {
      try {
        String _result = null;
        {
          DefaultContext ctx = m_platformContext;
          if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
          sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
          OraclePreparedStatement s = null;
          OracleResultSet rtResultSet = null;
          try {
            String theSqlTS =
              "select VALUE   from v$nls_parameters where parameter = 'NLS_CHARACTERSET'";
            s = oracleContext.prepareOracleStatement(ctx, "41oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
            if (oracleContext.isNew()) {
              s.setFetchSize(2);
            }
            rtResultSet = oracleContext.oracleExecuteQuery();
            if (rtResultSet.getMetaData().getColumnCount() != 1) { RuntimeRefErrors.raise_WRONG_NUM_COLS(1, rtResultSet.getMetaData().getColumnCount()); }
            if (!rtResultSet.next()) { RuntimeRefErrors.raise_NO_ROW_SELECT_INTO(); }
            _result = rtResultSet.getString(1);
            if (rtResultSet.next()) { RuntimeRefErrors.raise_MULTI_ROW_SELECT_INTO(); }
          }
          finally {
            if (rtResultSet != null) {
              rtResultSet.close();
            }
            oracleContext.oracleClose();
          }
        }

        if (_result != null) {
          result = _result;
        }
      }
      catch (SQLException e) {
        TraceManager.trace(e);
      }
      finally {
        m_dbCharacterSet = result;
      }
    }
    return result;
  }

  private void setPlatformContext(DefaultContext dbContext) {
    // Closes the old context, keeping its connection, whenever it is cleared or replaced by a
    // different one. The connection came from the execution context through getNewPlatformContext.
    if (m_platformContext != null) {
      // close the existing context when it is removed or replaced
      if (dbContext == null || m_platformContext != dbContext) {
        this.closeContext(m_platformContext, false);
      }
    }
    m_platformContext = dbContext;
  }

  private void setWorkflowContext(DefaultContext dbContext) {
    // Closes the old workflow context together with its connection, because getNewWorkflowContext
    // opened that connection itself. Setting the same context again closes nothing.
    if (m_workflowContext != null) {
      // close the existing context and its connection when it is removed or replaced
      if (dbContext == null || m_workflowContext != dbContext) {
        this.closeContext(m_workflowContext, true);
      }
    }
    m_workflowContext = dbContext;
  }

  private void getWorkflowStoreParams() throws InfrastructureException {
    Store _store = null;

    // Reads connection settings from the store whose UOID is the execution object's store:
    // NetServiceName, Host, Port, Service, Schema and Password. They are read again on every pass,
    // and any failure becomes InfrastructureException.
    try {
      WarehouseObject _execObject = m_context.getExecutionObject();
      String _execStoreUoid = _execObject.getStore().getUoid();
      _store = m_context.getStore(_execStoreUoid);

      m_tnsName = _store.getParameter("NetServiceName");
      m_host = _store.getParameter("Host");
      m_port = _store.getParameter("Port");
      m_service = _store.getParameter("Service");
      m_schema = _store.getParameter("Schema");
      m_passwd = _store.getParameter("Password");
    }
    catch(Exception e) {
      throw new InfrastructureException(e);
    }
  }

  private boolean isAbortRequested() {
    // True after abort() on this object or when the execution context reports an abort request.
    // m_abort is not reset in this class.
    return (m_abort || m_context.isAbortRequested());
  }

  private DefaultContext getPlatformContext() {
    return (m_platformContext);
  }

  private DefaultContext getWorkflowContext() {
    return (m_workflowContext);
  }

  private void openPlatformContext()
    throws InfrastructureException {
    // Wraps the platform connection anew on every pass. setPlatformContext closes the previous
    // context and keeps its connection.
    setPlatformContext(getNewPlatformContext());
  }

  private void openWorkflowContext()
    throws OWARuntimeException {
    // Reuses the workflow context while it still pings, and otherwise opens a new one. Connection
    // failures surface as OWAFatalRuntimeException carrying the store details.
    if (!isConnectionOK(m_workflowContext)) {
      setWorkflowContext(getNewWorkflowContext());
    }
  }

  private int processTopLevelException(Exception e)
    throws InfrastructureException {
    int resp = 22004;
    // An InfrastructureException is rethrown unchanged and leaves execute. An OWARuntimeException
    // that was already reported supplies its own command. Anything else is reported at severity
    // 7003, and the command the context returns is used. execute restarts the pass only for 22001.
    if (e instanceof InfrastructureException) {
      throw (InfrastructureException)e;
    }
    else {
      if (e instanceof OWARuntimeException
          && ((OWARuntimeException)e).isAlreadyReported()) {
        resp = ((OWARuntimeException)e).getCommand();
      }
      else {
        resp = m_context.reportMessage(m_serverity_error, e);
      }
    }
    return (resp);
  }

  private int countErroredWfActivities()
    throws SQLException {
    // Counts the item's activity statuses in ERROR, using the same joins and filters as
    // getErroredWFActivityIter. The activity definition must be the version whose dates bracket
    // the item's begin date. A null end date always matches, because it is replaced by one day
    // after the item began. A null count throws.
    int _errorCount = -1;

    DefaultContext ctx = m_workflowContext;
    if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
    OraclePreparedStatement s = null;
    OracleResultSet rtResultSet = null;
    try {
      String theSqlTS =
        "select  count(*)\n               \n      from    wf_item_activity_statuses ias,\n              wf_process_activities pa,\n              wf_activities_vl ac,\n              wf_activities_vl ap,\n              wf_items i\n      where   ias.item_type =  :1 \n      and     ias.item_key  =  :2 \n      and     ias.activity_status     = 'ERROR'\n      and     ias.process_activity    = pa.instance_id\n      and     pa.activity_name        = ac.name\n      and     pa.activity_item_type   = ac.item_type\n      and     pa.process_name         = ap.name\n      and     pa.process_item_type    = ap.item_type\n      and     pa.process_version      = ap.version\n      and     i.item_type             =  :3 \n      and     i.item_key              = ias.item_key\n      and     i.begin_date            >= ac.begin_date \n      and     i.begin_date            < nvl(ac.end_date, i.begin_date+1)\n      order by ias.execution_time";
      s = oracleContext.prepareOracleStatement(ctx, "42oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
      if (oracleContext.isNew()) {
        s.setFetchSize(2);
      }
      s.setString(1, m_itemType);
      s.setString(2, m_itemKey);
      s.setString(3, m_itemType);
      rtResultSet = oracleContext.oracleExecuteQuery();
      if (rtResultSet.getMetaData().getColumnCount() != 1) { RuntimeRefErrors.raise_WRONG_NUM_COLS(1, rtResultSet.getMetaData().getColumnCount()); }
      if (!rtResultSet.next()) { RuntimeRefErrors.raise_NO_ROW_SELECT_INTO(); }
      _errorCount = rtResultSet.getInt(1);
      if (rtResultSet.wasNull()) { throw new SQLNullException(); }
      if (rtResultSet.next()) { RuntimeRefErrors.raise_MULTI_ROW_SELECT_INTO(); }
    }
    finally {
      if (rtResultSet != null) {
        rtResultSet.close();
      }
      oracleContext.oracleClose();
    }

    return (_errorCount);
  }

  private ActivityErrorDetails getErroredWFActivityIter()
    throws SQLException {

    // Returns an open iterator over the item's errored activities, in execution order; the caller
    // must close it. begin_date is formatted as text to the second, and checkActivityStatus uses
    // that text to tell a repeated error from a new one.
    ActivityErrorDetails _activityErrorDetails = null;

    DefaultContext ctx = m_workflowContext;
    if (ctx == null) RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext oracleContext = ctx.getExecutionContext() == null ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : ctx.getExecutionContext().getOracleContext();
    OraclePreparedStatement s = null;
    try {
      String theSqlTS =
        "select  ias.process_activity activity_id,\n              to_char(ias.begin_date,'DD-MON-RR HH24:MI:SS') begin_date,\n              wf_engine.getactivitylabel(ias.process_activity) activity_label,\n              ias.activity_result_code result,\n              ias.error_name error_name, \n              ias.error_message error_message,\n              ias.error_stack error_stack\n      from    wf_item_activity_statuses ias,\n              wf_process_activities pa,\n              wf_activities_vl ac,\n              wf_activities_vl ap,\n              wf_items i\n      where   ias.item_type =  :1 \n      and     ias.item_key  =  :2 \n      and     ias.activity_status     = 'ERROR'\n      and     ias.process_activity    = pa.instance_id\n      and     pa.activity_name        = ac.name\n      and     pa.activity_item_type   = ac.item_type\n      and     pa.process_name         = ap.name\n      and     pa.process_item_type    = ap.item_type\n      and     pa.process_version      = ap.version\n      and     i.item_type             =  :3 \n      and     i.item_key              = ias.item_key\n      and     i.begin_date            >= ac.begin_date \n      and     i.begin_date            < nvl(ac.end_date, i.begin_date+1)\n      order by ias.execution_time";
      s = oracleContext.prepareOracleStatement(ctx, "43oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", theSqlTS);
      s.setString(1, m_itemType);
      s.setString(2, m_itemKey);
      s.setString(3, m_itemType);
      _activityErrorDetails = new ActivityErrorDetails(new OraRTResultSet(oracleContext.oracleExecuteQuery(), s, "43oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator", null));
    }
    finally {
      oracleContext.oracleCloseQuery();
    }

    return (_activityErrorDetails);
  }

  /**
   * Set at the start of execute and read by almost every helper, so those helpers only work after
   * execute has set it.
   */
  private ExecutionContext m_context = null;

  /**
   * -1 means not yet read. execute sets it once per pass, and getExecCommand replaces it with
   * 22002 in its return value while an abort is pending.
   */
  private int m_execCommand = -1;

  // these are stable attributes that can be cached
  // to save extra calls to the workflow engine
  private String m_itemType = null;
  // if the item key is not specified we have to generate it
  private String m_itemKey = null;
  // this is based on the name of the execution object
  private String m_processKey = null;
  /**
   * -1 until execute reads it; abortChildren does nothing while it is -1.
   */
  private long m_auditId = -1;
  /**
   * Child that sent the last notification, or -1 when none is pending. It is saved as
   * last_child_id so a later pass can recover it.
   */
  private long m_childAuditId = -1;

  // stream used to receive notifications
  private long m_processStream = -1;

  // connection context to the workflow
  private DefaultContext m_workflowContext = null;
  // connection context to the platform
  private DefaultContext m_platformContext = null;

  /**
   * Result number and code reported at the end of execute. They are reset to 3 and 3 on every pass
   * and set by lookupCompletionString.
   */
  private int m_resultNumber;
  private int m_resultCode;
  /**
   * Maps activity id (Integer) to the begin date text of errors already reported. It is kept
   * across passes, so a rerun retries these activities and does not report them again.
   */
  private java.util.Hashtable m_erroredActivities = new java.util.Hashtable();
  /**
   * Set by abort(), by executeStop and by a 22002 command from message_end. Once set, every later
   * pass takes the stop path.
   */
  private boolean m_abort = false;

  /**
   * -1 means no unacknowledged event. Any other value is replayed by waitForNotification and saved
   * as last_event_type.
   */
  private int m_notifyEventType = -1;
  /**
   * Timeout passed to wb_rt_notification.wait while the item is still running and no stop is in
   * progress.
   */
  private static final int m_waitTimeout = 30;

  // Audit execution status
  private static final int m_busy = 16002;
  /**
   * Severity used for task messages about errored activities and for reporting exceptions in
   * processTopLevelException.
   */
  private static final int m_serverity_error = 7003;

  /**
   * Failure defaults used until a completion code is known. abortProcessFlow maps 3 to FAILURE.
   */
  private static final int m_defaultResultNumber = 3;
  private static final int m_defaultResultCode = 3;

  /**
   * Name of the workflow item attribute that holds the audit id. defineProcessFlow adds it when
   * reading it fails.
   */
  private static final String m_auditIdItem = Owf.AuditIdItemAttribute;

  /**
   * Character-set caches filled lazily by getDBCharacterSet, getBytePerChar and getJavaEncoding.
   * Null means not known yet, so the next call tries again.
   */
  private String m_dbCharacterSet = null;
  private Integer m_iBytesPerChar = null;
  private String m_javaEncoding = null;

  // workflow values cached from the deployment store
  private String m_tnsName = null;
  /**
   * Store parameters filled by getWorkflowStoreParams on every pass and read by
   * getNewWorkflowContext, both for connecting and for its error message.
   */
  private String m_host = null;
  private String m_port = null;
  private String m_service = null;
  private String m_schema = null;
  private String m_passwd = null;

  // set once the process flow has been started
  private boolean m_processStarted = false;
}
