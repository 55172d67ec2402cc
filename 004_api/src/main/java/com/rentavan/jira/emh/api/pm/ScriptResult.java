package com.rentavan.jira.emh.api.pm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A model object containing the return information from the execution of a script.
 *
 */
@XmlRootElement(name="ScriptResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ScriptResult
{
    /**
     * Redeclared with the same value in CustomFieldResult and ScriptRuleResult, so changing it
     * here alone would make the keys differ.
     */
    public static final String RESULT_KEY = "result";

    /**
     * string containing logs from the console (logs from the scripts AppLog)
     */
	private String fConsoleLog;

    /**
     * String describing the exception message (when not
     * null this indicates a script exception has occurred)
     */
    private String fExceptionMsg;

    /**
     * time in milliseconds to evaluate the script
     */
    private int fDuration;

	/**
	 * time in milliseconds to create the script engine
	 */
	private long fScriptEngineInitTime = 0;

	/**
	 * time in milliseconds to run eval() for the script
	 */
	private long fScriptEngineEvalTime = 0;

	/**
	 * time in milliseconds to compile scripts (if script support required compilation)
	 */
	private long fScriptCompileTime = 0;

    public ScriptResult()
    {
    }

    /**
     *
     * @param consoleLog - console log for messages logged as a result of script processing
     * @param exceptionMsg - exception message for script exceptions
     */
    public ScriptResult(final String consoleLog, final String exceptionMsg)
    {
        // The duration and timing fields are left at 0. That cannot be told apart from a measured
        // time under one millisecond.
        this.fConsoleLog = consoleLog;
        this.fExceptionMsg = exceptionMsg;
    }

    /**
     *
     * @return the string representation of the logged content (from the applog enabled in the script)
     */
    public String getConsoleLog()
    {
        return fConsoleLog;
    }

    /**
     * Set the console log output value for the script
     * @param consoleLog - string to set as the output for the logged content as a result of running the script
     */
    public void setConsoleLog( String consoleLog )
    {
        this.fConsoleLog = consoleLog;
    }

    /**
     *
     * @return the Exception msg if a thrown exception is detected during execution
     */
    public String getException()
    {
        // Returns the message text, not a Throwable. A non-null value marks that the script threw.
        return fExceptionMsg;
    }

    /**
     * Set the Exception msg for the script output
     * @param exMsg - string to set as the output for the exception text detected when running the script
     */
    public void setException( String exMsg )
    {
        this.fExceptionMsg = exMsg;
    }

    /**
     *
     * @return time in milliseconds to evaluate the script
     */
    public int getDuration()
    {
        // Held as an int, unlike the other timings, so it tops out at 2147483647 ms, about 24.8
        // days. A long narrowed into it beyond that wraps negative.
        return fDuration;
    }

    /**
     * time in milliseconds to evaluate the script
     * @param val - integer to set as the value representing the duration value for script evaluation
     */
    public void setDuration( int val )
    {
        this.fDuration = val;
    }

	/**
	 * @param val - long millis from start to finish of the script engine initialization
	 */
	public void setScriptEngineInitTime(long val)
	{
		this.fScriptEngineInitTime = val;
	}

	/**
	 * @return long millis from start to finish of the script engine initialization
	 */
	public long getScriptEngineInitTime()
	{
		return this.fScriptEngineInitTime;
	}

	/**
	 * @param val - long millis from start to finish of the script engine eval() method
	 */
	public void setScriptEngineEvalTime(long val)
	{
		this.fScriptEngineEvalTime = val;
	}

	/**
	 * @return long millis from start to finish of the scripts engine eval() method
	 */
	public long getScriptEngineEvalTime()
	{
		return this.fScriptEngineEvalTime;
	}

	/**
	 * @param val - long millis from start to finish of the scripts compile process (if it requires compiling)
	 */
	public void setScriptCompileTime(long val)
	{
		// Stays 0 when the script needed no compile step, so 0 alone does not show whether
		// compiling happened.
		this.fScriptCompileTime = val;
	}

	/**
	 * @return long millis from start to finish of the scripts compile process (if it requires compiling)
	 */
	public long getScriptCompileTime()
	{
		return this.fScriptCompileTime;
	}
}
