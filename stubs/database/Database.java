/*
 * Stand-in for the database server, which holds both the runtime platform's repository and the
 * workflow engine. It is reached through java.sql.Connection objects (dynamic proxies) that
 * implement oracle.jdbc.OracleConnection, recognises each statement by the routine or table it
 * names, and computes every answer from its own state. It is a plain stand-in: no SQL parser, no
 * transactions (commit and rollback are accepted), no timers.
 */
package database;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.wh.runtime.common.constants.Owf;

public class Database {
  // audit status of a busy execution, and of one that has ended
  public static final int BUSY = 16002;
  public static final int DONE = 16004;
  // parameter kind of a system parameter, and the value modes
  public static final long SYSTEM = 4001;
  public static final long INPUT = 26001;
  public static final long OUTPUT = 26002;

  /** An audit execution of the repository. */
  public static class Execution {
    Execution(long id, long parentId, String operatorName) {
      m_id = id;
      m_parentId = parentId;
      m_operatorName = operatorName;
    }

    /** The parameter of that name and value mode, null when there is none. */
    public Parameter parameter(String name, long valueMode) {
      for (Parameter _parameter : m_parameters) {
        if (_parameter.m_name.equals(name) && _parameter.m_valueMode == valueMode) {
          return _parameter;
        }
      }
      return null;
    }

    /** Sets the parameter of that name and value mode, adding it when there is none. */
    public void setParameter(String name, String value, long kind, long valueMode) {
      Parameter _parameter = parameter(name, valueMode);
      if (_parameter == null) {
        m_parameters.add(new Parameter(name, value, kind, valueMode));
      }
      else {
        _parameter.m_value = value;
      }
    }

    public final long m_id;
    public final long m_parentId;
    public final String m_operatorName;
    public int m_auditStatus = BUSY;
    public String m_externalAuditId;
    public String m_returnResult;
    public boolean m_active = true;
    public boolean m_abortRequested = false;
    public Integer m_resultNumber;
    public Integer m_resultCode;
    public final List<Parameter> m_parameters = new ArrayList<>();
    public final Map<String, String> m_attributes = new HashMap<>();
    public final List<Message> m_messages = new ArrayList<>();
  }

  public static class Parameter {
    public Parameter(String name, String value, long kind, long valueMode) {
      m_name = name;
      m_value = value;
      m_kind = kind;
      m_valueMode = valueMode;
    }

    public final String m_name;
    public String m_value;
    public final long m_kind;
    public final long m_valueMode;
  }

  /** A message of an execution: its severity, lines and the answer the platform gave. */
  public static class Message {
    Message(int severity) {
      m_severity = severity;
    }

    public final int m_severity;
    public final List<String> m_lines = new ArrayList<>();
    public Integer m_answer;
  }

  /** A process definition: the item attributes it declares and its activities in order. */
  public static class Process {
    Process(String name, String[] attributes) {
      m_name = name;
      m_attributes = attributes;
    }

    public Activity activity(String label, String result) {
      Activity _activity = new Activity(label, result);
      m_activities.add(_activity);
      return _activity;
    }

    public final String m_name;
    public final String[] m_attributes;
    public final List<Activity> m_activities = new ArrayList<>();
  }

  /**
   * An activity of a process: the result and output parameters of the child execution it runs, an
   * optional result type, how many times it errors before it runs, and whether its child is still
   * running.
   */
  public static class Activity {
    Activity(String label, String result) {
      m_label = label;
      m_result = result;
    }

    public final String m_label;
    public final String m_result;
    public String m_operatorName = "Mapping";
    public final List<Parameter> m_outputs = new ArrayList<>();
    public String m_resultType;
    public int m_errors = 0;
    public boolean m_running = false;
  }

  /** A workflow item. */
  public static class Item {
    Item(String type, String key, Process process) {
      m_type = type;
      m_key = key;
      m_process = process;
    }

    public final String m_type;
    public final String m_key;
    public final Process m_process;
    public String m_status;
    public String m_rootResult;
    public final Map<String, String> m_attributes = new LinkedHashMap<>();
    public final List<Step> m_steps = new ArrayList<>();
  }

  /** The status of one activity of an item. */
  public static class Step {
    Step(long instanceId, Item item, Activity activity) {
      m_instanceId = instanceId;
      m_item = item;
      m_activity = activity;
    }

    public final long m_instanceId;
    public final Item m_item;
    public final Activity m_activity;
    public String m_status;
    public String m_result;
    public Date m_beginDate;
    public String m_errorName;
    public String m_errorMessage;
    public String m_errorStack;
    long m_beginOrder;
    int m_errorsGiven = 0;
  }

  /** Rows a select answers, with the names of their columns. */
  public static class Rows {
    Rows(String... columns) {
      m_columns = columns;
    }

    Rows add(Object... values) {
      m_rows.add(values);
      return this;
    }

    final String[] m_columns;
    final List<Object[]> m_rows = new ArrayList<>();
  }

  /** The address a database listens under: the net service name, else host:port/service. */
  public static String address(String netServiceName, String host, String port, String service) {
    if (netServiceName != null && netServiceName.length() > 0) {
      return netServiceName;
    }
    return host + ":" + port + "/" + service;
  }

  /** The database that listens under the address, null when none does. */
  public static synchronized Database reach(String address) {
    return s_listening.get(address);
  }

  /** Makes this database reachable under the address of those values, for one schema and password. */
  public void listen(String netServiceName, String host, String port, String service,
                     String schema, String password) {
    m_schema = schema;
    m_password = password;
    synchronized (Database.class) {
      s_listening.put(address(netServiceName, host, port, service), this);
    }
  }

  /** A connection to the repository, as the platform holds it. */
  public Connection connect() {
    boolean[] _closed = {false};
    return (Connection)proxy((name, args) -> {
      switch (name) {
        case "prepareStatement":
        case "prepareCall":
          return statement((String)args[0]);
        case "pingDatabase":
          if (_closed[0]) {
            throw new SQLException("the connection is closed");
          }
          return 0;
        case "close":
          _closed[0] = true;
          return null;
        case "isClosed":
          return _closed[0];
        case "setAutoCommit":
        case "commit":
        case "rollback":
          return null;
      }
      throw new SQLFeatureNotSupportedException(name);
    }, OracleConnection.class);
  }

  /** A connection for the schema and password this database listens for. */
  public Connection connect(String schema, String password) throws SQLException {
    if (m_schema == null || !m_schema.equalsIgnoreCase(schema) || !m_password.equals(password)) {
      throw new SQLException("invalid username/password; logon denied", "28000", 1017);
    }
    return connect();
  }

  /** The execution of that audit id, added with the operator name when there is none. */
  public synchronized Execution execution(long auditId, String operatorName) {
    return m_executions.computeIfAbsent(auditId, id -> new Execution(id, -1, operatorName));
  }

  /** Defines a process with the item attributes it declares. */
  public synchronized Process process(String name, String... attributes) {
    Process _process = new Process(name, attributes);
    m_processes.put(name, _process);
    return _process;
  }

  /** Keeps a message of one line on the execution; returns the answer the platform gives. */
  public synchronized int report(Execution execution, int severity, String text) {
    Message _message = new Message(severity);
    _message.m_lines.add(text);
    _message.m_answer = m_answer;
    execution.m_messages.add(_message);
    return m_answer;
  }

  /** The answer the platform gives to errors from now on. */
  public synchronized void setAnswer(int answer) {
    m_answer = answer;
  }

  /**
   * Runs one statement with its parameters by position: a select answers Rows, anything else the
   * values of its out parameters by position.
   */
  protected synchronized Object execute(String sql, Object[] in) throws SQLException {
    String _sql = sql.toLowerCase(Locale.ROOT);
    if (_sql.startsWith("select")) {
      return select(_sql, in);
    }
    Matcher _routine = s_routine.matcher(_sql);
    if (!_routine.find()) {
      throw new SQLException("unknown statement " + sql);
    }
    return call(_routine.group(1), in);
  }

  private Object[] call(String routine, Object[] in) throws SQLException {
    Object[] _out = new Object[in.length];
    Item _item;
    Step _step;
    switch (routine) {
      // the repository
      case "wb_rt_execution.set_external_audit_id":
        auditExecution(in[1]).m_externalAuditId = (String)in[2];
        break;
      case "wb_rt_execution.deactivate_execution":
        auditExecution(in[1]).m_active = false;
        break;
      case "wb_rt_execution_control.abort":
        Execution _execution = auditExecution(in[1]);
        if (_execution.m_auditStatus == BUSY) {
          end(_execution, "FAILURE");
        }
        break;
      case "wb_rt_execution_feedback.output_parameter":
        auditExecution(in[1]).setParameter((String)in[2], (String)in[4], id(in[3]), OUTPUT);
        break;
      case "wb_rt_notification.create_stream":
        _out[1] = ++m_sequence;
        m_streams.put(m_sequence, new ArrayDeque<>());
        break;
      case "wb_rt_notification.drop_stream":
        m_streams.remove(id(in[1]));
        m_interests.remove(id(in[1]));
        break;
      case "wb_rt_notification_components":
        m_interests.remove(id(in[1]));
        break;
      case "wb_rt_notification.wait":
        waitForEvent(id(in[1]), ((Number)in[5]).intValue(), _out);
        break;
      case "wb_rt_message_feedback.task_message":
        Message _message = new Message(((Number)in[3]).intValue());
        auditExecution(in[2]).m_messages.add(_message);
        m_messages.put(++m_sequence, _message);
        _out[1] = m_sequence;
        break;
      case "wb_rt_message_feedback.message_line":
        message(in[1]).m_lines.add((String)in[2]);
        break;
      case "wb_rt_message_feedback.message_end":
        _out[1] = message(in[2]).m_answer = m_answer;
        break;
      // the workflow engine
      case "wb_rt_workflow_util_11g.get_processflow_status":
        _item = m_items.get(itemKey(in[2], in[3]));
        _out[1] = (_item == null) ? "MISSING" : _item.m_status;
        break;
      case "wf_engine.createprocess":
        createItem((String)in[1], (String)in[2], (String)in[3]);
        break;
      case "wf_engine.getitemattrtext":
        _out[1] = attribute(item(in, 2), in[4]);
        break;
      case "wf_engine.additemattr":
        item(in, 1).m_attributes.put((String)in[3], (String)in[4]);
        break;
      case "wb_rt_workflow_util_11g.set_process_param":
        setAttribute(item(in, 1), in[3], in[4]);
        break;
      case "wb_rt_workflow_util_11g.audit_activity_output_param":
        setAttribute(item(in, 1), in[4], in[5]);
        break;
      case "wb_rt_workflow_util_11g.get_process_param":
        _out[1] = attribute(item(in, 2), in[4]);
        break;
      case "wb_rt_workflow_util_11g.allow_caching":
      case "wf_engine.processtimeout":
        break;
      case "wf_engine.startprocess":
        _item = item(in, 1);
        _item.m_status = "ACTIVE";
        begin(_item.m_steps.get(0));
        break;
      case "wf_engine.suspendprocess":
        item(in, 1).m_status = "SUSPEND";
        break;
      case "wf_engine.resumeprocess":
        item(in, 1).m_status = "ACTIVE";
        break;
      case "wf_engine.abortprocess":
        _item = item(in, 1);
        _item.m_status = "COMPLETE";
        _item.m_rootResult = (String)in[4];
        break;
      case "wf_engine.getactivitylabel":
        _out[1] = step(id(in[2])).m_activity.m_label;
        break;
      case "wf_process_activity.activeinstanceid":
        _step = step(item(in, 2), (String)in[4], "NOTIFIED");
        _out[1] = (_step == null) ? null : _step.m_instanceId;
        break;
      case "wb_rt_workflow_util_11g.get_activity_result_type":
        String _resultType = step(Long.parseLong((String)in[4])).m_activity.m_resultType;
        _out[1] = (_resultType == null) ? "*" : _resultType;
        break;
      case "wf_engine.completeactivity":
        completeActivity(item(in, 1), (String)in[3], (String)in[4]);
        break;
      case "wf_engine.handleerror":
        _step = step(item(in, 1), (String)in[3], "ERROR");
        if (_step == null) {
          throw new SQLException("activity " + in[3] + " is not in error");
        }
        begin(_step);
        break;
      case "wf_item_activity_status.root_status":
        _item = item(in, 1);
        _out[3] = _item.m_status;
        _out[4] = _item.m_rootResult;
        break;
      default:
        throw new SQLException("unknown routine " + routine);
    }
    return _out;
  }

  private Rows select(String sql, Object[] in) throws SQLException {
    if (sql.contains("wf_item_activity_statuses")) {
      List<Step> _errored = new ArrayList<>();
      for (Step _step : item(in, 1).m_steps) {
        if ("ERROR".equals(_step.m_status)) {
          _errored.add(_step);
        }
      }
      if (sql.contains("count(")) {
        return new Rows("count").add(_errored.size());
      }
      _errored.sort((a, b) -> Long.compare(a.m_beginOrder, b.m_beginOrder));
      Rows _rows = new Rows("activity_id", "begin_date", "activity_label", "result", "error_name", "error_message", "error_stack");
      SimpleDateFormat _format = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.ENGLISH);
      for (Step _step : _errored) {
        _rows.add(_step.m_instanceId, _format.format(_step.m_beginDate).toUpperCase(Locale.ENGLISH), _step.m_activity.m_label,
                  _step.m_result, _step.m_errorName, _step.m_errorMessage, _step.m_errorStack);
      }
      return _rows;
    }
    if (sql.contains("wb_rt_audit_parameters")) {
      Execution _execution = auditExecution(in[1]);
      Rows _rows = new Rows("parameter_name", "value", "parameter_kind", "value_mode", "operator_name");
      for (Parameter _parameter : _execution.m_parameters) {
        if ((!sql.contains("param_value_output") || _parameter.m_valueMode == OUTPUT)
        &&  (!sql.contains("param_value_input") || _parameter.m_valueMode == INPUT)) {
          _rows.add(_parameter.m_name, _parameter.m_value, _parameter.m_kind, _parameter.m_valueMode, _execution.m_operatorName);
        }
      }
      return _rows;
    }
    if (sql.contains("v$nls_parameters")) {
      return new Rows("value").add(m_characterSet);
    }
    if (sql.contains("parent_audit_execution_id")) {
      Rows _rows = new Rows("audit_execution_id");
      for (Execution _execution : m_executions.values()) {
        if (_execution.m_parentId == id(in[1]) && _execution.m_auditStatus == id(in[2])) {
          _rows.add(_execution.m_id);
        }
      }
      return sql.contains("count(") ? new Rows("count").add(_rows.m_rows.size()) : _rows;
    }
    // external_audit_id or return_result of one execution
    Execution _execution = m_executions.get(id(in[1]));
    boolean _external = sql.contains("external_audit_id");
    Rows _rows = new Rows(_external ? "external_audit_id" : "return_result");
    if (_execution != null) {
      _rows.add(_external ? _execution.m_externalAuditId : _execution.m_returnResult);
    }
    return _rows;
  }

  private void createItem(String type, String key, String processName) throws SQLException {
    Process _process = m_processes.get(processName);
    if (_process == null) {
      throw new SQLException("unknown process " + processName);
    }
    if (m_items.containsKey(itemKey(type, key))) {
      throw new SQLException("item " + type + "/" + key + " already exists");
    }
    Item _item = new Item(type, key, _process);
    for (String _attribute : _process.m_attributes) {
      _item.m_attributes.put(_attribute, null);
    }
    for (Activity _activity : _process.m_activities) {
      Step _step = new Step(++m_sequence, _item, _activity);
      _item.m_steps.add(_step);
      m_instances.put(_step.m_instanceId, _step);
    }
    m_items.put(itemKey(type, key), _item);
  }

  /**
   * Begins an activity: while it has errors to give it goes to ERROR, else to NOTIFIED with a child
   * execution that the item's execution stream is interested in, and which runs at once unless it
   * is defined as still running.
   */
  private void begin(Step step) {
    step.m_beginDate = new Date();
    step.m_beginOrder = ++m_sequence;
    Activity _activity = step.m_activity;
    if (step.m_errorsGiven < _activity.m_errors) {
      step.m_errorsGiven++;
      step.m_status = "ERROR";
      step.m_errorName = "ACTIVITY_FAILED";
      step.m_errorMessage = "activity " + _activity.m_label + " failed on try " + step.m_errorsGiven;
      step.m_errorStack = "process " + step.m_item.m_process.m_name + ", activity " + _activity.m_label;
      return;
    }
    step.m_status = "NOTIFIED";
    Execution _parent = m_executions.get(Long.parseLong(step.m_item.m_attributes.get(Owf.AuditIdItemAttribute)));
    Execution _child = new Execution(++m_sequence, _parent.m_id, _activity.m_operatorName);
    _child.m_externalAuditId = Long.toString(step.m_instanceId);
    m_executions.put(_child.m_id, _child);
    String _streamId = _parent.m_attributes.get("proc_stm_id");
    Long _stream = (_streamId == null) ? null : Long.valueOf(_streamId);
    if (_stream != null && m_streams.containsKey(_stream)) {
      m_interests.computeIfAbsent(_stream, id -> new HashSet<>()).add(_child.m_id);
    }
    if (!_activity.m_running) {
      for (Parameter _output : _activity.m_outputs) {
        _child.setParameter(_output.m_name, _output.m_value, _output.m_kind, OUTPUT);
      }
      end(_child, _activity.m_result);
    }
  }

  /** Ends an execution with its result and sends event 1004 to each stream interested in it. */
  private void end(Execution execution, String result) {
    execution.m_auditStatus = DONE;
    execution.m_returnResult = result;
    for (Map.Entry<Long, Set<Long>> _interest : m_interests.entrySet()) {
      if (_interest.getValue().contains(execution.m_id)) {
        m_streams.get(_interest.getKey()).add(new long[] {1004, execution.m_parentId, execution.m_id});
      }
    }
    notifyAll();
  }

  private void completeActivity(Item item, String label, String result) throws SQLException {
    Step _step = step(item, label, "NOTIFIED");
    if (_step == null || !"ACTIVE".equals(item.m_status)) {
      throw new SQLException("activity " + label + " is not NOTIFIED in an ACTIVE item");
    }
    _step.m_status = "COMPLETE";
    _step.m_result = result;
    int _next = item.m_steps.indexOf(_step) + 1;
    if (_next < item.m_steps.size()) {
      begin(item.m_steps.get(_next));
    }
    else {
      item.m_status = "COMPLETE";
      item.m_rootResult = result;
    }
  }

  /**
   * Answers the oldest event of the stream, else waits up to timeout seconds for one, else 1016.
   * The stream of an execution whose abort is requested answers 1016 at once.
   */
  private void waitForEvent(long stream, int timeout, Object[] out) throws SQLException {
    long _deadline = System.currentTimeMillis() + 1000L * timeout;
    out[2] = 1016;
    while (!aborting(stream)) {
      Deque<long[]> _events = m_streams.get(stream);
      if (_events == null) {
        throw new SQLException("unknown stream " + stream);
      }
      long[] _event = _events.poll();
      if (_event != null) {
        out[2] = (int)_event[0];
        out[3] = _event[1];
        out[4] = _event[2];
        return;
      }
      long _left = _deadline - System.currentTimeMillis();
      if (_left <= 0) {
        return;
      }
      try {
        wait(_left);
      }
      catch (InterruptedException e) {
        throw new SQLException(e);
      }
    }
  }

  private boolean aborting(long stream) {
    for (Execution _execution : m_executions.values()) {
      if (_execution.m_abortRequested && Long.toString(stream).equals(_execution.m_attributes.get("proc_stm_id"))) {
        return true;
      }
    }
    return false;
  }

  private Execution auditExecution(Object auditId) throws SQLException {
    Execution _execution = m_executions.get(id(auditId));
    if (_execution == null) {
      throw new SQLException("unknown audit execution " + auditId);
    }
    return _execution;
  }

  private Message message(Object messageId) throws SQLException {
    Message _message = (messageId == null) ? null : m_messages.get(id(messageId));
    if (_message == null) {
      throw new SQLException("unknown message " + messageId);
    }
    return _message;
  }

  /** The item whose type and key are the parameters at position and the next one. */
  private Item item(Object[] in, int position) throws SQLException {
    Item _item = m_items.get(itemKey(in[position], in[position + 1]));
    if (_item == null) {
      throw new SQLException("unknown item " + in[position] + "/" + in[position + 1]);
    }
    return _item;
  }

  /** The key of m_items: type/key. */
  private static String itemKey(Object type, Object key) {
    return type + "/" + key;
  }

  /** The value of an attribute the item declares. */
  private String attribute(Item item, Object name) throws SQLException {
    if (!item.m_attributes.containsKey(name)) {
      throw new SQLException("item " + item.m_key + " has no attribute " + name);
    }
    return item.m_attributes.get(name);
  }

  private void setAttribute(Item item, Object name, Object value) throws SQLException {
    attribute(item, name);
    item.m_attributes.put((String)name, (String)value);
  }

  private Step step(long instanceId) throws SQLException {
    Step _step = m_instances.get(instanceId);
    if (_step == null) {
      throw new SQLException("unknown activity instance " + instanceId);
    }
    return _step;
  }

  /** The activity of that label and status in the item, null when there is none. */
  private Step step(Item item, String label, String status) {
    for (Step _step : item.m_steps) {
      if (_step.m_activity.m_label.equals(label) && status.equals(_step.m_status)) {
        return _step;
      }
    }
    return null;
  }

  private static long id(Object value) {
    return ((Number)value).longValue();
  }

  private interface Handler {
    Object invoke(String method, Object[] args) throws Exception;
  }

  private Object proxy(Handler handler, Class<?>... types) {
    return Proxy.newProxyInstance(Database.class.getClassLoader(), types,
      (proxy, method, args) -> handler.invoke(method.getName(), args));
  }

  /** A statement of the text: it keeps its parameters, runs on this database, and answers its out values. */
  private Object statement(String sql) {
    Object[] _in = new Object[10];
    Object[][] _out = {null};
    boolean[] _wasNull = {false};
    boolean[] _closed = {false};
    m_openStatements++;
    return proxy((name, args) -> {
      switch (name) {
        case "setString":
        case "setInt":
        case "setLong":
        case "setNull":
          _in[(Integer)args[0]] = name.equals("setNull") ? null : args[1];
          return null;
        case "executeUpdate":
          _out[0] = (Object[])execute(sql, _in.clone());
          return 0;
        case "executeQuery":
          return resultSet((Rows)execute(sql, _in.clone()));
        case "getString":
        case "getInt":
        case "getLong":
          Object _value = _out[0][(Integer)args[0]];
          _wasNull[0] = (_value == null);
          return value(_value, name, args);
        case "wasNull":
          return _wasNull[0];
        case "close":
          if (!_closed[0]) {
            _closed[0] = true;
            m_openStatements--;
          }
          return null;
        case "setFetchSize":
        case "registerOutParameter":
          return null;
      }
      throw new SQLFeatureNotSupportedException(name);
    }, OracleCallableStatement.class, OraclePreparedStatement.class);
  }

  private Object resultSet(Rows rows) {
    int[] _row = {-1};
    boolean[] _wasNull = {false};
    ResultSetMetaData _metaData = (ResultSetMetaData)proxy((name, args) -> {
      if (name.equals("getColumnCount")) {
        return rows.m_columns.length;
      }
      throw new SQLFeatureNotSupportedException(name);
    }, ResultSetMetaData.class);
    return proxy((name, args) -> {
      switch (name) {
        case "next":
          return ++_row[0] < rows.m_rows.size();
        case "getMetaData":
          return _metaData;
        case "getString":
        case "getInt":
        case "getObject":
          int _column = (args[0] instanceof String) ? Arrays.asList(rows.m_columns).indexOf(args[0]) : (Integer)args[0] - 1;
          Object _value = rows.m_rows.get(_row[0])[_column];
          _wasNull[0] = (_value == null);
          return value(_value, name, args);
        case "wasNull":
          return _wasNull[0];
        case "close":
          return null;
      }
      throw new SQLFeatureNotSupportedException(name);
    }, OracleResultSet.class);
  }

  /** A stored value as getString, getInt, getLong or getObject(column, type) answers it; null as 0 for a primitive. */
  private static Object value(Object value, String getter, Object[] args) {
    Class<?> _type = getter.equals("getObject") ? (Class<?>)args[1]
                   : getter.equals("getString") ? String.class : getter.equals("getInt") ? int.class : long.class;
    if (_type == String.class) {
      return (value == null) ? null : value.toString();
    }
    long _number = (value == null) ? 0 : id(value);
    if (_type == int.class || _type == Integer.class) {
      return (value == null && _type == Integer.class) ? null : (Object)(int)_number;
    }
    return (value == null && _type == Long.class) ? null : (Object)_number;
  }

  public final Map<Long, Execution> m_executions = new HashMap<>();
  // statements prepared and not yet closed
  public int m_openStatements = 0;
  // events of each stream: type, audit id, child audit id
  public final Map<Long, Deque<long[]>> m_streams = new HashMap<>();
  // the executions each stream is interested in
  public final Map<Long, Set<Long>> m_interests = new HashMap<>();
  public final Map<String, Process> m_processes = new HashMap<>();
  // items by type/key
  public final Map<String, Item> m_items = new LinkedHashMap<>();
  private final Map<Long, Step> m_instances = new HashMap<>();
  private final Map<Long, Message> m_messages = new HashMap<>();
  private long m_sequence = 1000;
  private int m_answer = 22004;
  private String m_characterSet = "AL32UTF8";
  private String m_schema;
  private String m_password;

  private static final Map<String, Database> s_listening = new HashMap<>();
  // the routine a block calls, or the table a delete names
  private static final Pattern s_routine = Pattern.compile("(?:begin (?::1 := )?|delete from )([\\w$.]+)");
}
