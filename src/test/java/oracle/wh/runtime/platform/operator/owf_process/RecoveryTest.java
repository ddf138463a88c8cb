package oracle.wh.runtime.platform.operator.owf_process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import oracle.wh.runtime.platform.adapter.InfrastructureException;

/** A rerun of the same execution in recovery mode goes on where the earlier call ended. */
class RecoveryTest {
  @Test
  void rerunReplaysTheSavedEventAndResumesTheSuspendedItem() throws Exception {
    TestHost host = new TestHost();
    host.activity("LOAD", "OK");
    host.activity("CHECK", "OK_WITH_WARNINGS");
    // the first call ends after it received and saved the event of LOAD's child
    host.failOnce("return_result", 3113);
    assertThrows(InfrastructureException.class, () -> host.run(22001, false));
    String itemKey = host.item().m_key;
    String stream = host.m_execution.m_attributes.get("proc_stm_id");
    assertEquals("1004", host.m_execution.m_attributes.get("last_event_type"));
    assertNull(host.m_execution.m_resultNumber);
    host.item().m_status = "SUSPEND";

    host.run(22001, true);

    assertEquals(1, host.m_items.size());
    assertEquals(itemKey, host.item().m_key);
    assertEquals(stream, host.m_execution.m_attributes.get("proc_stm_id"));
    assertEquals("OK", host.item().m_steps.get(0).m_result);
    assertEquals("COMPLETE", host.item().m_status);
    assertEquals("2/1", host.result());
  }
}
