/*
 * Checked exception declared by the profile restore operations. Its constructors only pass a
 * message, cause and flags on to Exception.
 */
package com.rentavan.jira.emh.ui.ao.export;

public class ProfileVersionMismatchException extends Exception
{

  public ProfileVersionMismatchException()
  {
    super();
  }

  public ProfileVersionMismatchException(String message)
  {
    super(message);
  }

  public ProfileVersionMismatchException(Throwable cause)
  {
    super(cause);
  }

  public ProfileVersionMismatchException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * A false enableSuppression stops addSuppressed from recording anything, and a false
   * writableStackTrace skips filling the stack trace.
   */
  public ProfileVersionMismatchException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
  {
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
