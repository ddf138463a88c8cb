/*
 * Drives single runs of FLOW into failure: a workflow store nothing listens on, a statement
 * failing once, no known store, and an item type over eight bytes. Each case is judged by
 * messages, the reported result or the exception leaving execute.
 */
package oracle.wh.runtime.platform.operator.owf_process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.wh.runtime.platform.adapter.InfrastructureException;
import oracle.wh.runtime.platform.adapter.Store;

/** Failures of a pass, and the item type cut to 8 bytes. */
class FailureTest {
  private static List<String> firstMessageOfAStoreThatCannotBeReached(Store store) throws Exception {
    TestHost host = new TestHost();
    host.activity("LOAD", "OK");
    host.m_store = store;
    host.m_knownStores = new Store[] {store};
    host.run(22001, false);
    assertNull(host.m_execution.m_resultNumber);
    return host.m_execution.m_messages.get(0).m_lines;
  }

  @Test
  void reportsAWorkflowStoreThatCannotBeReached() throws Exception {
    // The two texts follow the store's address: the net service name when one is set, else host,
    // port and service.
    assertEquals(List.of("RPE-02085: Cannot connect to the workflow engine through net service name NO_DB."),
                 firstMessageOfAStoreThatCannotBeReached(new Store("S", "NO_DB", null, null, null, "WF_OWNER", "wf_password")));
    assertEquals(List.of("RPE-02018: Cannot connect to the workflow engine at host wfhost, port 1521, service WF as schema WF_OWNER."),
                 firstMessageOfAStoreThatCannotBeReached(new Store("S", null, "wfhost", "1521", "WF", "WF_OWNER", "wf_password")));
  }

  @Test
  void restartsThePassOnTheAnswerRetryAndOnError25408() throws Exception {
    TestHost answered = new TestHost();
    answered.activity("LOAD", "OK");
    answered.setAnswer(22001);
    // failOnce clears itself on its first match, so the startprocess issued after the restart goes
    // through.
    answered.failOnce("wf_engine.startprocess", 3113);

    answered.run(22001, false);

    assertEquals(1, answered.m_execution.m_messages.size());
    assertEquals("1/0", answered.result());

    TestHost busy = new TestHost();
    busy.activity("LOAD", "OK");
    busy.failOnce("wf_engine.startprocess", 25408);

    busy.run(22001, false);

    // Error 25408 restarts the pass without writing any message, unlike the failure answered with
    // 22001 above.
    assertTrue(busy.m_execution.m_messages.isEmpty());
    assertEquals("1/0", busy.result());
  }

  @Test
  void leavesExecuteWithAnInfrastructureException() {
    TestHost host = new TestHost();
    host.activity("LOAD", "OK");
    // With no known store the context lists none, and execute throws InfrastructureException.
    host.m_knownStores = new Store[0];

    assertThrows(InfrastructureException.class, () -> host.run(22001, false));
  }

  @Test
  void cutsTheItemTypeToEightBytes() throws Exception {
    TestHost host = new TestHost();
    host.activity("LOAD", "OK");
    host.m_execution.setParameter("item_type", "PROCFLOW12", TestHost.SYSTEM, TestHost.INPUT);

    host.run(22001, false);

    assertEquals("PROCFLOW", host.item().m_type);
    assertEquals("1/0", host.result());

    TestHost multibyte = new TestHost();
    multibyte.activity("LOAD", "OK");
    multibyte.m_execution.setParameter("item_type", "\u00dcBERWACHT", TestHost.SYSTEM, TestHost.INPUT);

    multibyte.run(22001, false);

    assertEquals("\u00dcBERWAC", multibyte.item().m_type);
  }
}
