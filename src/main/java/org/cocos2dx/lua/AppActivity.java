/*
 * Bridges the script side and a PfHandlerImp. Static methods take calls from script code, post
 * most of them to the UI thread and pass them to the handler created in onCreate, while setResult
 * sends text back by calling the Lua global function. Every lifecycle, intent, key, memory and
 * activity-result callback is forwarded to the same handler; permission results are the exception
 * and go to FoyoOSSDK. The statics hold the single live activity and handler, so every static
 * entry point needs onCreate to have run first.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import com.melretec.ossdk.agent.FoyoOSSDK;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity. The script side reaches the platform SDK only through the statics below;
 * results go back to the script through the engine's Lua bridge.
 */
public class AppActivity extends Activity {
	/** Global Lua function that receives each result as JSON text. */
	public static final String LUA_RESULT_FUNCTION = "onSdkResult";

	private static AppActivity sActivity;
	private static PfHandlerImp sHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		// Each onCreate replaces the activity and handler in the statics, so only the newest
		// instance receives calls.
		sHandler = new PfHandlerImp();
		sHandler.initSdk(this, savedInstanceState);
	}

	/** A request from the script, as JSON text {"sdkCmd": N, "data": {...}}; text that is not JSON counts as none. */
	public static void doSdkReq(final String json) {
		JSONObject req = null;
		try {
			// A null or malformed string leaves data null, and the handler is still called with
			// that null.
			req = json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final JSONObject data = req;
		// The handler work runs on the UI thread, whatever thread the script calls from.
		runOnUi(new Runnable() {
			@Override
			public void run() {
				sHandler.doSdkReq(data);
			}
		});
	}

	public static void checkInitSdk() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				sHandler.checkInitSdk();
			}
		});
	}

	/** Hands every queued result to the script. */
	public static void getSdkRet() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				sHandler.getRet();
			}
		});
	}

	public static void cancelSdkReq() {
		// Not posted: this runs at once on the calling thread.
		sHandler.cancelSdkReq();
	}

	public static void setResult(String result) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(LUA_RESULT_FUNCTION, result);
	}

	public static void exitGame() {
		sActivity.finish();
		// Killing the process right after finish ends the game without waiting for the rest of the
		// lifecycle.
		Process.killProcess(Process.myPid());
	}

	private static void runOnUi(Runnable runnable) {
		sActivity.runOnUiThread(runnable);
	}

	@Override
	protected void onStart() {
		super.onStart();
		sHandler.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		sHandler.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sHandler.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sHandler.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		sHandler.onStop();
	}

	@Override
	protected void onDestroy() {
		sHandler.onDestroy();
		// Both handler teardown calls run before super.onDestroy.
		sHandler.destroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		sHandler.onNewIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		sHandler.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		sHandler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		FoyoOSSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		sHandler.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The handler sees each key first; default handling runs only when it returns false.
		return sHandler.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		sHandler.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		sHandler.onLowMemory();
	}
}
