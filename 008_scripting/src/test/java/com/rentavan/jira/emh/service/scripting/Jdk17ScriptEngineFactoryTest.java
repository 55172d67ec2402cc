package com.rentavan.jira.emh.service.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.junit.Test;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Creates the engine the way JEMHNashornEngineManager does: the context objects' classes are let through the class
 * filter, everything else that is not on its whitelist is refused.
 */
public class Jdk17ScriptEngineFactoryTest
{
	public static class Ticket
	{
		public String getSummary()
		{
			return "Printer on fire";
		}
	}

	private ScriptEngine engineFor(Map<String, Object> context) throws Exception
	{
		ScriptEngine engine = new Jdk17ScriptEngineFactory().createScriptEngine(getClass().getClassLoader(), context,
				new NashornScriptEngineFactory());
		for (Map.Entry<String, Object> entry : context.entrySet())
		{
			engine.put(entry.getKey(), entry.getValue());
		}
		return engine;
	}

	@Test
	public void scriptComputesFromContextAndIsKeptToTheFilter() throws Exception
	{
		Map<String, Object> context = new HashMap<>();
		context.put("ticket", new Ticket());
		ScriptEngine engine = engineFor(context);

		assertEquals("PRINTER ON FIRE!", engine.eval("ticket.getSummary().toUpperCase() + '!'"));
		assertEquals(3, engine.eval("Java.type('java.util.regex.Pattern').compile(' ').split(ticket.getSummary()).length"));
		try
		{
			engine.eval("new (Java.type('java.io.File'))('/etc/passwd').exists()");
			fail("java.io.File is outside the class filter");
		}
		catch (ScriptException | RuntimeException expected)
		{
			// refused by the class filter
		}
	}
}
