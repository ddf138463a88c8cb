/*
 * A failure the operator cannot go on from, such as a workflow store that cannot be reached or a
 * workflow rollback on a dead connection. It carries the message key, arguments and cause.
 */
package oracle.wh.runtime.platform.operator.owf_process;

//************************************************************
// Public Class OWAFatalRuntimeException
//************************************************************

public class OWAFatalRuntimeException extends OWARuntimeException
{
  public OWAFatalRuntimeException( String sMessage, Object[] aoArgs, Exception e )
     { super( sMessage, aoArgs, e ); }

  public OWAFatalRuntimeException( String sMessage, Exception e )
     { super( sMessage, e ); }

} // end OWAFatalRuntimeException
