/*
 * Runs FLOW to completion with input, output and system parameters set. It checks the item, its
 * attributes and the outputs handed back. It also checks how the item's root result maps to the
 * reported number/code.
 */
package oracle.wh.runtime.platform.operator.owf_process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import database.Database;

/** A process flow runs to its end and its result is reported. */
class RunProcessFlowTest {
  @Test
  void runsAProcessFlowToItsEnd() throws Exception {
    TestHost host = new TestHost();
    host.activity("LOAD", "OK").m_outputs.add(new Database.Parameter("P_OUT", "42", 4002, Database.OUTPUT));
    Database.Activity notify = host.activity("NOTIFY", "OK");
    notify.m_operatorName = "PreOwfNotification";
    // The test expects CFG:timeout to end up as 2, not this 90.
    notify.m_outputs.add(new Database.Parameter("timeout", "90", Database.SYSTEM, Database.OUTPUT));
    // This system output named result overrides the child's own result OK: step 2 ends
    // OK_WITH_WARNINGS, and as the last step it becomes the root result, reported as 2/1.
    host.activity("CHECK", "OK").m_outputs.add(new Database.Parameter("result", "OK_WITH_WARNINGS", Database.SYSTEM, Database.OUTPUT));
    host.m_execution.setParameter("P_IN", "hello", 4002, Database.INPUT);
    host.m_execution.setParameter("AUDIT_LEVEL", "FULL", Database.SYSTEM, Database.INPUT);
    // An empty item_key leads to a generated key of the form WB_IK_ followed by digits, checked
    // below.
    host.m_execution.setParameter("item_key", "", Database.SYSTEM, Database.INPUT);
    host.m_execution.setParameter("P_OUT", null, 4002, Database.OUTPUT);

    host.run(22001, false);

    Database.Item item = host.item();
    assertTrue(item.m_key.matches("WB_IK_\\d{8}_\\d{6}_1"), item.m_key);
    assertEquals(item.m_key, host.m_execution.m_externalAuditId);
    assertEquals("PROCFLOW", item.m_type);
    assertEquals("hello", item.m_attributes.get("P_IN"));
    assertEquals("FULL", item.m_attributes.get("CFG:AUDIT_LEVEL"));
    assertNull(item.m_attributes.get("CFG:item_key"));
    assertNull(item.m_attributes.get("CFG:item_type"));
    assertEquals("2", item.m_attributes.get("CFG:timeout"));
    assertEquals("42", host.m_execution.parameter("P_OUT", Database.OUTPUT).m_value);
    assertEquals("COMPLETE", item.m_status);
    assertEquals("OK", item.m_steps.get(1).m_result);
    assertEquals("OK_WITH_WARNINGS", item.m_steps.get(2).m_result);
    assertEquals("2/1", host.result());
    // The notification stream the run created has been dropped, and each prepared statement has
    // been closed.
    assertTrue(host.m_streams.isEmpty());
    assertEquals(0, host.m_openStatements);
  }

  @Test
  void reportsTheResultOfTheRootResult() throws Exception {
    // Each pair maps the root result of a one-activity flow to the expected number/code, so
    // WARNING gives 3/3.
    String[][] cases = {{"OK", "1/0"}, {"OK_WITH_WARNINGS", "2/1"}, {"FAILURE", "3/1"}, {"WARNING", "3/3"}};
    for (String[] rootResult : cases) {
      TestHost host = new TestHost();
      host.activity("LOAD", rootResult[0]);
      host.run(22004, false);
      assertEquals(rootResult[1], host.result(), rootResult[0]);
    }
  }
}
