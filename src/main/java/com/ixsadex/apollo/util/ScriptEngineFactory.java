package com.ixsadex.apollo.util;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * The shared JavaScript engine (Nashorn) of the process. Callers pass their own ScriptContext, so
 * one engine serves every script.
 */
public final class ScriptEngineFactory {
  /**
   * Looked up once, at class load. Null when no engine named "javascript" is registered.
   */
  private static final ScriptEngine ENGINE = new ScriptEngineManager().getEngineByName("javascript");

  private ScriptEngineFactory() {
  }

  public static ScriptEngine get() {
    // The failure comes on first use, so loading the class never fails for want of an engine.
    if (ENGINE == null) {
      throw new IllegalStateException("No 'javascript' script engine on the class path");
    }
    return ENGINE;
  }

  public static ScriptEngine getJavascriptEngine() {
    return get();
  }

  public static boolean isCompilable() {
    // Only a Compilable engine can compile a script once and reuse it.
    return get() instanceof Compilable;
  }
}
