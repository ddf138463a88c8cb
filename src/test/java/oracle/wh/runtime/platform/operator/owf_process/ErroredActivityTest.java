package oracle.wh.runtime.platform.operator.owf_process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

import database.Database;

/** Errored activities are reported as task messages and handled by the platform's answer. */
class ErroredActivityTest {
  @Test
  void retriesAnErroredActivityWhenTheAnswerIsRetry() throws Exception {
    TestHost host = new TestHost();
    // With m_errors at 1 only the first begin errors, and only wf_engine.handleerror begins an
    // errored step again, so LOAD ending COMPLETE shows the errored activity was begun again.
    host.activity("LOAD", "OK").m_errors = 1;
    host.setAnswer(22001);

    host.run(22001, false);

    Database.Step load = host.item().m_steps.get(0);
    assertEquals(1, host.m_execution.m_messages.size());
    Database.Message message = host.m_execution.m_messages.get(0);
    assertEquals(7003, message.m_severity);
    assertEquals(List.of("RPE-02075: Activity LOAD of the process flow has failed in the workflow engine.",
                         load.m_errorMessage, load.m_errorStack), message.m_lines);
    assertEquals("COMPLETE", load.m_status);
    assertEquals("1/0", host.result());
  }

  @Test
  void recordsAnErroredActivityOrAbortsByTheAnswer() throws Exception {
    // any other answer: reported once over two walks, with one warning; the platform then aborts
    TestHost recorded = new TestHost() {
      @Override
      protected synchronized Object execute(String sql, Object[] in) throws SQLException {
        if (sql.contains("wb_rt_notification.wait")) {
          // A timeout of 0 makes each wait answer 1016 at once when no event is queued, instead of
          // blocking.
          in[5] = 0;
          // TestHost counts a wait only after this check has run, so the abort is requested from
          // the second wait on.
          if (m_waits == 1) {
            m_execution.m_abortRequested = true;
          }
        }
        return super.execute(sql, in);
      }
    };
    recorded.activity("LOAD", "OK").m_errors = 1;

    recorded.run(22001, false);

    List<Database.Message> messages = recorded.m_execution.m_messages;
    assertEquals(2, messages.size());
    assertEquals(7003, messages.get(0).m_severity);
    assertEquals(7001, messages.get(1).m_severity);
    assertEquals(List.of("RPE-02084: Process flow FLOW still has errored activities."), messages.get(1).m_lines);
    assertEquals("3/1", recorded.result());

    // answer 22002: no warning, the item is aborted
    TestHost aborted = new TestHost();
    aborted.activity("LOAD", "OK").m_errors = 1;
    aborted.setAnswer(22002);

    aborted.run(22001, false);

    assertEquals(1, aborted.m_execution.m_messages.size());
    assertEquals("FAILURE", aborted.item().m_rootResult);
    assertEquals("3/1", aborted.result());
  }
}
