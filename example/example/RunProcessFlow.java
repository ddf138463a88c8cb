/*
 * The host's part of one execution. It sets up the database stand-in with a process flow taken from
 * the arguments, builds the platform's context (command 22001), calls execute and prints what came
 * back.
 *
 * Arguments: PROCESS [LABEL:RESULT ...] [NAME=VALUE ...]
 * Each LABEL:RESULT is an activity whose child execution returns RESULT; each NAME=VALUE an input
 * parameter, which the process declares as an item attribute. A process given no activity is not
 * defined, so the workflow engine does not know its name.
 */
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import database.Database;
import oracle.wh.runtime.platform.adapter.ExecutionContext;
import oracle.wh.runtime.platform.adapter.Store;
import oracle.wh.runtime.platform.adapter.WarehouseObject;
import oracle.wh.runtime.platform.operator.owf_process.NativeOWFProcessOperator;

public class RunProcessFlow {
  public static void main(String[] args) throws Exception {
    Database _database = new Database();
    _database.listen("WF_DB", null, null, null, "WF_OWNER", "wf_password");
    Store _store = new Store("WF_STORE", "WF_DB", null, null, null, "WF_OWNER", "wf_password");

    Database.Execution _execution = _database.execution(1, "ProcessFlow");
    _execution.setParameter("item_type", "PROCFLOW", Database.SYSTEM, Database.INPUT);
    List<String> _names = new ArrayList<>();
    List<String[]> _activities = new ArrayList<>();
    for (int i = 1; i < args.length; i++) {
      String[] _pair = args[i].split("=", 2);
      if (_pair.length == 2) {
        _names.add(_pair[0]);
        _execution.setParameter(_pair[0], _pair[1], 4002, Database.INPUT);
      }
      else {
        _activities.add(args[i].split(":", 2));
      }
    }
    if (!_activities.isEmpty()) {
      Database.Process _process = _database.process(args[0], _names.toArray(new String[0]));
      for (String[] _activity : _activities) {
        _process.activity(_activity[0], _activity[1]).m_resultType = "RESULT";
      }
    }

    ExecutionContext _context = new ExecutionContext(_database, 1, 22001, false, new WarehouseObject(args[0], _store), _store);
    new NativeOWFProcessOperator().execute(_context);

    System.out.println((_execution.m_resultNumber == null)
      ? "no result reported"
      : "result " + _execution.m_resultNumber + "/" + _execution.m_resultCode);
    System.out.println("item key " + _context.getSystemParameter("item_key").getOutputValue());
    for (Database.Item _item : _database.m_items.values()) {
      for (Database.Step _step : _item.m_steps) {
        System.out.println("activity " + _step.m_activity.m_label + ": " + _step.m_status + " " + _step.m_result);
      }
      for (Map.Entry<String, String> _attribute : _item.m_attributes.entrySet()) {
        System.out.println("attribute " + _attribute.getKey() + " = " + _attribute.getValue());
      }
    }
    for (Database.Message _message : _execution.m_messages) {
      System.out.println("message " + _message.m_severity + ": " + String.join(" / ", _message.m_lines));
    }
  }
}
