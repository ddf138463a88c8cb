/*
 * Exception for the workflow process operator that, besides the message, arguments and cause
 * handed to RuntimePlatformException, carries an exit command code and an already-reported flag.
 * Both start at defaults (22004 and false) and are changed after construction through the setters,
 * which callers can read back before deciding how to exit.
 */
package oracle.wh.runtime.platform.operator.owf_process;

import oracle.wh.runtime.platform.common.RuntimePlatformException;

/**
 * This is an exception class for runtime exceptions that can occur within
 * the scope of OWARuntimeException.
 */

//************************************************************
// Public Class OWARuntimeException
//************************************************************

public class OWARuntimeException extends RuntimePlatformException 
{

  /**
   * Every constructor passes straight to the superclass, so the command and flag always start at
   * their field defaults.
   */
  public OWARuntimeException( String sMessage, Object[] aoArgs )
     { super( sMessage, aoArgs ); }

  public OWARuntimeException( String sMessage, Exception e )
     { super( sMessage, e ); }

  public OWARuntimeException( String sMessage )
     { super( sMessage ); }

  public OWARuntimeException( String sMessage, Object[] aoArgs, Exception e )
     { super( sMessage, aoArgs, e ); }


  /**
   * Whether this exception was already reported.
   */
  public void setAlreadyReported(boolean bSetting) { m_bAlreadyReported=bSetting; }
  /**
   * The flag becomes true only through setAlreadyReported or the two-argument setCommand.
   */
  public boolean isAlreadyReported() { return m_bAlreadyReported; }

  /**
   * Which command did we exit on?
   */
  public int setCommand(int iCommand) { return (m_iCommand=iCommand); }
  /**
   * Sets both values and returns the command, so one expression both records and yields the code.
   */
  public int setCommand(int iCommand, boolean bAlreadyReported)
      { m_iCommand=iCommand; setAlreadyReported(bAlreadyReported); return iCommand; }
  public int getCommand() { return m_iCommand; }

  // the keys we use...
  public static final String InternalWorkflowExecutionError
        = "InternalWorkflowExecutionErrorRPE2075";
  public static final String OWFFailedToConnectToOracleWorkflow
        = "CannotConnectToOracleWorkflowRPE2018";
  /**
   * Separate key from the plain connect failure, keeping the TNS case distinguishable.
   */
  public static final String OWFFailedToConnectToOracleWorkflowTNS
        = "CannotConnectToOracleWorkflowRPE2085";  
  public static final String OWFFailedToRollbackWorkflow
        = "FailedToRollbackWorkflowRPE2067";
  public static final String OWFProcessHasErroredActivities
        = "OWFProcessHasErroredActivitiesRPE2083";
  public static final String OWFProcessStillHasErroredActivities
        = "OWFProcessStillHasErroredActivitiesRPE2084";


  // Default exit command
  private int m_iCommand = 22004;
  // whether we already reported this exception or not? assume no
  private boolean m_bAlreadyReported = false;


} // end OWARuntimeException
