/*
 * A failure of the operator that is not fatal. Only named in throws clauses so far.
 */
package oracle.wh.runtime.platform.operator.owf_process;

//************************************************************
// Public Class OWAGeneralRuntimeException
//************************************************************

public class OWAGeneralRuntimeException extends OWARuntimeException
{
  public OWAGeneralRuntimeException( String sMessage )
     { super( sMessage ); }

} // end OWAGeneralRuntimeException
