/*
 * Leaves LOAD's child execution BUSY so FLOW cannot end by itself. It then stops the flow either
 * by a later run with command 22002 or by requestAbort while the operator waits on its stream.
 * Both ways end in the state assertAborted checks.
 */
package oracle.wh.runtime.platform.operator.owf_process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import database.Database;
import oracle.wh.runtime.platform.adapter.ExecutionContext;
import oracle.wh.runtime.platform.adapter.InfrastructureException;

/** A running process flow is stopped, or aborted while the operator waits on it. */
class StopProcessFlowTest {
  /** FLOW with one activity whose child is still running. */
  private static TestHost runningFlow() {
    TestHost host = new TestHost();
    host.activity("LOAD", "OK").m_running = true;
    return host;
  }

  private static void assertAborted(TestHost host) {
    assertEquals("COMPLETE", host.item().m_status);
    assertEquals("FAILURE", host.item().m_rootResult);
    assertEquals(Database.DONE, host.child("LOAD").m_auditStatus);
    assertEquals("FAILURE", host.child("LOAD").m_returnResult);
    assertEquals("3/1", host.result());
    assertTrue(host.m_streams.isEmpty());
  }

  @Test
  void stopsAProcessFlowThatAnEarlierExecutionLeftRunning() throws Exception {
    TestHost host = runningFlow();
    host.failOnce("wb_rt_notification.wait", 3113);
    assertThrows(InfrastructureException.class, () -> host.run(22001, false));
    assertEquals("ACTIVE", host.item().m_status);
    assertEquals(Database.BUSY, host.child("LOAD").m_auditStatus);

    host.run(22002, false);

    assertAborted(host);
  }

  @Test
  void abortsAProcessFlowWhenThePlatformRequestsItDuringTheWait() throws Exception {
    TestHost host = runningFlow();
    ExecutionContext context = host.context(22001, false);
    CompletableFuture<Void> execution = CompletableFuture.runAsync(() -> {
      try {
        new NativeOWFProcessOperator().execute(context);
      }
      catch (InfrastructureException e) {
        throw new IllegalStateException(e);
      }
    });
    // m_waits is volatile and is counted before the wait begins, so this loop sees the operator
    // reach its first wait.
    while (host.m_waits == 0) {
      Thread.sleep(10);
    }

    context.requestAbort();

    // Bounded at 10 seconds, so a wait that the abort does not end fails the test instead of
    // hanging it.
    execution.get(10, TimeUnit.SECONDS);
    assertAborted(host);
  }
}
