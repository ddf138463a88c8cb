/*
 * Stand-in for the runtime platform's marker of an operator that may be executed again in
 * recovery mode.
 */
package oracle.wh.runtime.platform.adapter.rtp.operator;

public interface Recoverable {
}
