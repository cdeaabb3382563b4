/*
 * Stand-in for the Cocos2d-x Lua bridge. No Lua VM runs here: each call is printed and kept in calls,
 * where the start and the tests read it.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxLuaJavaBridge {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static int record(String call) {
		System.out.println("Lua <- " + call);
		calls.add(call);
		return 0;
	}

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		return record("call " + luaFunctionId + " " + value);
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		return record("release " + luaFunctionId);
	}
}
