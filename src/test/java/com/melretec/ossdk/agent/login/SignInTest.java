/*
 * Tests Google and Facebook login started from the chooser screen, and logout afterwards. Before
 * each test a new server is started, the current user is cleared, AppActivity is built, init is
 * awaited and old bridge calls are dropped. choose asks the script to log in, clicks one entry and
 * returns the first activity started for a result with a non-negative request code, or null if
 * there is none. script polls getSdkRet until a bridge call arrives and parses its nested
 * data.data object, where the errno codes are checked.
 */
package com.melretec.ossdk.agent.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.stub.SdkServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private SdkServer sdk;
	private AppActivity app;

	@Before
	public void start() {
		sdk = SdkServer.start(0);
		AppHost.pointSdkAt(sdk);
		AccountUtils.setCurrentUser(null);
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
		AppHost.await(() -> ConfigManager.getInstance().isInitialized(), 5000);
		Cocos2dxLuaJavaBridge.CALLS.clear();
	}

	@After
	public void stop() {
		sdk.stop();
	}

	private IntentForResult choose(String entry) {
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		OS3LoginActivity chooser = AppHost.follow(app, OS3LoginActivity.class, 5000);
		chooser.findViewById(ResourceUtil.getIdId(entry)).performClick();
		IntentForResult r;
		while ((r = shadowOf(app).getNextStartedActivityForResult()) != null && r.requestCode < 0) ;
		return r;
	}

	private JSONObject script() throws Exception {
		String call = AppHost.await(() -> {
			AppActivity.getSdkRet();
			return Cocos2dxLuaJavaBridge.CALLS.isEmpty() ? null : Cocos2dxLuaJavaBridge.CALLS.remove(0);
		}, 10000);
		// The payload is the text from just after the first '(' up to the last character. For
		// example, f({"data":{"data":{"errno":1}}}) gives the JSON inside.
		return new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1)).getJSONObject("data").getJSONObject("data");
	}

	private static Intent google(String id) {
		return new Intent().putExtra("id", id).putExtra("idToken", "tok-" + id).putExtra("email", id + "@gmail.com");
	}

	@Test
	public void googleAccountLogsInThroughAuthLoginAndLogoutSignsOut() throws Exception {
		IntentForResult signIn = choose("tv_google_login");
		// Google sign-in is expected with request code 9002 and the server client id set in the
		// manifest.
		assertEquals(9002, signIn.requestCode);
		assertEquals("1001-sample.apps.googleusercontent.com", signIn.intent.getStringExtra("serverClientId"));
		shadowOf(app).receiveResult(signIn.intent, Activity.RESULT_OK, google("g1"));
		JSONObject ret = script();
		// errno 1 means login success, and uid is the current user's id.
		assertEquals(1, ret.getInt("errno"));
		assertEquals(AccountUtils.getCurrentUser().getUserId(), ret.getString("uid"));

		AppActivity.doSdkReq("{\"sdkCmd\":8}");
		// Logout must answer with errno 21 and sign the Google account out.
		assertEquals(21, script().getInt("errno"));
		assertTrue(ShadowLog.getLogsForTag("GoogleSignIn").stream().anyMatch(l -> l.msg.startsWith("signOut")));
	}

	@Test
	@Config(instrumentedPackages = "sandbox.signOutFirst")
	public void googleSignOutBeforeAnySignInStillAnswers() {
		List<String> heard = new ArrayList<>();
		// A sign-out before any sign-in must still call its callback.
		GooglePlugin.getInstance().signOut(() -> heard.add("signed out"));
		assertEquals(Arrays.asList("signed out"), heard);
	}

	@Test
	public void googleCancelErrorOtherRequestOrNoClientIdFailTheLogin() throws Exception {
		// A cancel, an error status and a result delivered under request code 9003 instead of 9002
		// must each fail the login with errno 3.
		shadowOf(app).receiveResult(choose("tv_google_login").intent, Activity.RESULT_CANCELED, null);
		assertEquals(3, script().getInt("errno"));
		IntentForResult signIn = choose("tv_google_login");
		shadowOf(app).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("statusCode", 7));
		assertEquals(3, script().getInt("errno"));
		choose("tv_google_login");
		shadowOf(app).callOnActivityResult(9003, Activity.RESULT_OK, google("g2"));
		assertEquals(3, script().getInt("errno"));

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("google_client_id", "");
		assertNull(choose("tv_google_login"));
		assertEquals(3, script().getInt("errno"));
		assertTrue(ShadowLog.getLogsForTag("OSSDK").stream().anyMatch(l -> l.msg.equals("DESC = google login param init failed")));
	}

	@Test
	public void facebookLoginAsksPublicProfileLogsInAndLogoutLogsOut() throws Exception {
		assertEquals("fb1001", FacebookSdk.getApplicationId());
		IntentForResult login = choose("tv_facebook_login");
		// Facebook login must ask only for public_profile.
		assertEquals("[public_profile]", login.intent.getStringArrayListExtra("permissions").toString());
		shadowOf(app).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("user_id", "f1").putExtra("token", "ft1"));
		assertEquals(1, script().getInt("errno"));
		// A successful result sets the current access token to the returned user.
		assertEquals("f1", AccessToken.getCurrentAccessToken().getUserId());

		AppActivity.doSdkReq("{\"sdkCmd\":8}");
		assertEquals(21, script().getInt("errno"));
		// Logout must clear the Facebook access token.
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void facebookCancelAndErrorFailTheLogin() throws Exception {
		// A cancel, and an OK result that carries an error, must both fail the login with errno 3.
		shadowOf(app).receiveResult(choose("tv_facebook_login").intent, Activity.RESULT_CANCELED, null);
		assertEquals(3, script().getInt("errno"));
		shadowOf(app).receiveResult(choose("tv_facebook_login").intent, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		assertEquals(3, script().getInt("errno"));
	}
}
