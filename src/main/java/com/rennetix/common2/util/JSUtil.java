/*
 * Evaluates JavaScript strings through the JDK script engine looked up by name, against one
 * bindings map made with the object. Because every execute call shares that map, globals set by
 * one script and values put through getBindings are seen by later scripts.
 */
package com.rennetix.common2.util;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

public final class JSUtil {

	private ScriptEngineManager factory = null;
	private ScriptEngine engine = null;
	private ScriptContext newContext = null;

	private Bindings bindings = null;

	public JSUtil() {

		factory = new ScriptEngineManager();

		engine = factory.getEngineByName("JavaScript");

		newContext = new SimpleScriptContext();
		bindings = newContext.getBindings(ScriptContext.ENGINE_SCOPE);
	}

	public Bindings getBindings() {
		return this.bindings;
	}

	/**
	 * Returns the value of the script's last evaluated expression.
	 */
	public Object execute(String js) throws ScriptException {

		return engine.eval(js, bindings);
	}
}
