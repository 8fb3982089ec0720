/*
 * Checks that a launch with nothing to download passes from the launcher into the game, and that
 * the game's init check reports a zero result to Lua.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melretec.stub.SdkServer;
import com.solririo.stub.CheckServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherWithNothingToFetchEntersGameWhereInitCheckAnswersZero() throws Exception {
		// A null payload gives the launcher nothing to fetch.
		CheckServer check = CheckServer.start(5050, null);
		SdkServer sdk = SdkServer.start(0);
		try {
			AppHost.pointSdkAt(sdk);
			AppHost.grantStorage();
			InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
			AppHost.follow(init, AppActivity.class, 10000);
			// Cleared after entering the game, so only the init check's result is counted.
			Cocos2dxLuaJavaBridge.CALLS.clear();

			AppActivity.checkInitSdk();
			AppActivity.getSdkRet();

			assertEquals(1, Cocos2dxLuaJavaBridge.CALLS.size());
			String call = Cocos2dxLuaJavaBridge.CALLS.get(0);
			assertTrue(call, call.startsWith(AppActivity.LUA_RESULT_FUNCTION + "("));
			// The call has the form name(json); the JSON is whatever lies between the first
			// parenthesis and the last character.
			JSONObject ret = new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
			assertEquals(0, ret.getInt("retType"));
			assertEquals(0, ret.getInt("retCode"));
		} finally {
			check.stop();
			sdk.stop();
		}
	}
}
