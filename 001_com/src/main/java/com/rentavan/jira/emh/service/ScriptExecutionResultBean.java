/*
 * Holds the output text of one script run together with three long timings for engine
 * initialisation, evaluation and compilation. Each timing is 0 until set, and the values are
 * stored exactly as the caller passes them.
 */
package com.rentavan.jira.emh.service;

public class ScriptExecutionResultBean {
	private String fOutput = null;
	private long fScriptEngineInitTime = 0;
	private long fScriptEngineEvalTime = 0;
	private long fScriptCompileTime = 0;

	public void setOutput(String output) {
		fOutput = output;
	}

	public String getOutput() {
		return fOutput;
	}

	public void setScriptEngineInitTime(long time) {
		this.fScriptEngineInitTime = time;
	}

	public long getScriptEngineInitTime() {
		return fScriptEngineInitTime;
	}

	public void setScriptEngineEvalTime(long time) {
		fScriptEngineEvalTime = time;
	}

	public long getScriptEngineEvalTime() {
		return fScriptEngineEvalTime;
	}

	public void setScriptCompileTime(long time) {
		fScriptCompileTime = time;
	}

	public long getScriptCompileTime() {
		return fScriptCompileTime;
	}
}
