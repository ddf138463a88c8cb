/*
 * Stand-in for the runtime platform's operator plug-in type: the platform calls execute once per
 * execution.
 */
package oracle.wh.runtime.platform.adapter.rtp.operator;

import oracle.wh.runtime.platform.adapter.ExecutionContext;
import oracle.wh.runtime.platform.adapter.InfrastructureException;

public interface NativeOperator {
  void execute(ExecutionContext context) throws InfrastructureException;
}
