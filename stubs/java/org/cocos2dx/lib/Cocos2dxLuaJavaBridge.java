// Stand-in for the Cocos2d-x engine's Lua bridge (the engine is not rebuilt): it keeps and logs each
// value handed to a global Lua function, where the engine would call into the script.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
	/** Every "function(value)" call, in order, as the script would have received it. */
	public static final List<String> CALLS = new ArrayList<>();

	public static synchronized int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		CALLS.add(luaFunctionName + "(" + value + ")");
		Log.i("Cocos2dxLuaJavaBridge", luaFunctionName + "(" + value + ")");
		return 0;
	}
}
