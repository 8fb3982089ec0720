/*
 * Robolectric tests for the floating ball shown over the game after login. The file also holds
 * static helpers that other tests call to start the game against a fresh SdkServer and log in as a
 * guest. A test runs start or startAndLogin, which leave the game controller and the server in
 * static fields. It then touches the ball's icon, reads the ball's window layout, or inspects the
 * menu dialog's WebView, and tearDown's stop releases both fields and resets the shadow dialogs.
 * The ball and icon views are reached by reflection on private fields of the float widget, so
 * those field names must stay as they are.
 */
package com.melretec.ossdk.agent.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.ui.OSUpgradeActivity;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.stub.SdkServer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
	/**
	 * These hold the current server and game controller between start and stop; both are null when
	 * nothing is running.
	 */
	public static SdkServer sdk;
	public static ActivityController<AppActivity> game;

	/** The app's start against a fresh SdkServer. */
	public static AppActivity start() {
		// Drops any earlier SDK state and signed-in user, so each start behaves like a first
		// launch.
		FoyoOSSDK.getInstance().onDestory();
		AccountUtils.setCurrentUser(null);
		// Port 0 lets the system pick a free port; URLs are then built from the server's baseUrl.
		sdk = SdkServer.start(0);
		AppHost.pointSdkAt(sdk);
		game = Robolectric.buildActivity(AppActivity.class).setup();
		// Waits until the config fetched from this server points the agreement at it, so later
		// steps don't race the init request.
		AppHost.await(() -> ConfigManager.getInstance().getAgreementContent().startsWith(sdk.baseUrl()), 5000);
		return game.get();
	}

	/** A guest login through the chooser and the bind prompt's button, then the game's resume. */
	public static AppActivity startAndLogin(String promptButton) {
		start();
		return login(promptButton);
	}

	public static AppActivity login(String promptButton) {
		// Command 1 asks for a login. The game is paused while the login screens are on top of it.
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		game.pause();
		click(AppHost.follow(game.get(), OS3LoginActivity.class, 5000), "tv_guest_login");
		// promptButton decides how the bind prompt shown after guest login is left, for example
		// btn_later.
		click(AppHost.follow(game.get(), OSUpgradeActivity.class, 5000), promptButton);
		// Runs what the login posted to the main thread before the game resumes and shows the
		// ball.
		shadowOf(Looper.getMainLooper()).idle();
		game.resume();
		return game.get();
	}

	public static void stop() {
		// Each part is guarded, so stop can run again from tearDown after a test has already
		// called it or nulled game.
		if (game != null) {
			game.pause().stop().destroy();
			game = null;
		}
		if (sdk != null) {
			sdk.stop();
			sdk = null;
		}
		ShadowDialog.reset();
	}

	public static void click(Activity activity, String id) {
		activity.findViewById(ResourceUtil.getIdId(id)).performClick();
	}

	static View ball() {
		// Reads the private floatView field of the widget; renaming that field breaks every test
		// here.
		return ReflectionHelpers.getField(FoyoOSSDK.getInstance().getFloatView(), "floatView");
	}

	static ImageView icon() {
		return ReflectionHelpers.getField(FoyoOSSDK.getInstance().getFloatView(), "floatIcon");
	}

	/**
	 * Events go straight to the icon. A drag is measured as the difference between the down point
	 * and each later point.
	 */
	static void touch(int action, float x, float y) {
		icon().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * A down and an up at the same point, with no move between them, opens the menu.
	 */
	public static void tap() {
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		touch(MotionEvent.ACTION_UP, 5, 5);
	}

	/**
	 * Fails unless the latest dialog is a WebViewDialog that is showing, then returns its WebView.
	 */
	public static WebView menuWeb() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof WebViewDialog && d.isShowing());
		return d.findViewById(ResourceUtil.getIdId("wv_container"));
	}

	/**
	 * Advances the main looper's clock, which runs delayed tasks such as the docking animation.
	 */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void ballShowsAfterLoginDocksFollowsDragHidesOnPauseAndLogoutAndGoesOnDestroy() throws Exception {
		AppActivity activity = startAndLogin("btn_later");
		View ball = ball();
		assertTrue(ball.isAttachedToWindow());
		assertEquals(View.VISIBLE, ball.getVisibility());
		game.pause();
		assertEquals(View.GONE, ball.getVisibility());
		game.resume();
		assertEquals(View.VISIBLE, ball.getVisibility());
		// At 2800 ms after resume the ball has not docked yet; it starts sliding by 3000 ms.
		idleFor(2800);
		assertEquals(0, icon().getScrollX());
		idleFor(200);
		// Waits out the fade in 8 ms steps of looper time plus a short real sleep, for at most 200
		// rounds.
		for (int i = 0; i < 200 && icon().getImageAlpha() != 180; i++) {
			idleFor(8);
			Thread.sleep(2);
		}
		// Once docked, the icon is scrolled by half its 35 dp size and dimmed to alpha 180.
		assertEquals(CommonUtil.dpToPx(activity, 35) / 2, icon().getScrollX());
		assertEquals(180, icon().getImageAlpha());

		touch(MotionEvent.ACTION_DOWN, 5, 5);
		// A touch restores full opacity.
		assertEquals(255, icon().getImageAlpha());
		// Moving from (5,5) to (105,205) shifts the window by (100,200).
		touch(MotionEvent.ACTION_MOVE, 105, 205);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
		assertEquals(100, lp.x);
		assertEquals(200, lp.y);
		touch(MotionEvent.ACTION_UP, 105, 205);
		// On release the ball snaps to the left edge (x is 0), while y stays where it was.
		assertEquals(0, lp.x);
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		touch(MotionEvent.ACTION_MOVE, 5, 305);
		assertEquals(300, lp.y);
		touch(MotionEvent.ACTION_UP, 5, 305);
		// A touch that moved counts as a drag and not a tap, so no menu opens.
		assertFalse(ShadowDialog.getLatestDialog() instanceof WebViewDialog);

		// Drains any pending result before the logout command is sent.
		AppActivity.getSdkRet();
		// Command 8 logs out: the user is cleared and the ball hides, and it stays hidden across
		// pause and resume.
		AppActivity.doSdkReq("{\"sdkCmd\":8}");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AccountUtils.getCurrentUser());
		assertEquals(View.GONE, ball.getVisibility());
		game.pause().resume();
		assertEquals(View.GONE, ball.getVisibility());
		game.pause().stop().destroy();
		// Nulled so that tearDown doesn't destroy the game a second time.
		game = null;
		assertFalse(ball.isAttachedToWindow());
		assertNull(FoyoOSSDK.getInstance().getFloatView());
	}

	@Test
	public void ballDroppedOnCloseTargetStaysHiddenAndServerFloatingOffShowsNone() throws Exception {
		startAndLogin("btn_later");
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		touch(MotionEvent.ACTION_MOVE, 105, 205);
		// Gives the close target time to appear during the drag before its position is read.
		idleFor(50);
		FloatBallWidget w = FoyoOSSDK.getInstance().getFloatView();
		// The drop point is taken from the widget's own closeLeft and closeCenterY, 5 px past
		// them, so it does not depend on screen size.
		int x = ReflectionHelpers.getField(w, "closeLeft"), y = ReflectionHelpers.getField(w, "closeCenterY");
		touch(MotionEvent.ACTION_MOVE, x + 5, y + 5);
		touch(MotionEvent.ACTION_UP, x + 5, y + 5);
		assertEquals(View.GONE, ball().getVisibility());
		game.pause().resume();
		assertEquals(View.GONE, ball().getVisibility());
		// The ball stays hidden for the rest of this session.
		assertFalse(w.isFloatShown());
		stop();

		File settings = File.createTempFile("sdk", ".properties");
		// Copies the server's settings file with floating=1 changed to floating=0, and points the
		// next server at the copy through the sdkserver.settings property.
		Files.writeString(settings.toPath(), new String(Files.readAllBytes(new File("stubs/server/sdk-settings.properties").toPath())).replace("floating=1", "floating=0"));
		settings.deleteOnExit();
		System.setProperty("sdkserver.settings", settings.getPath());
		try {
			startAndLogin("btn_later");
		} finally {
			// Cleared in finally, so later server starts read the default file again.
			System.clearProperty("sdkserver.settings");
		}
		assertFalse(FoyoOSSDK.getInstance().getFloatView().isFloatShown());
		assertEquals(View.GONE, ball().getVisibility());
	}

	@Test
	public void tapOpensUserCentreForTheUserSendsOtherSitesOutWithErrorRetryAndClose() throws Exception {
		startAndLogin("btn_later");
		tap();
		WebView web = menuWeb();
		UserInfo user = AccountUtils.getCurrentUser();
		String url = shadowOf(web).getLastLoadedUrl();
		// The menu URL carries the user's id and token, game id 1001, the device id as puid, and
		// an area.
		assertTrue(url, url.startsWith(sdk.baseUrl() + "floating/?userid=" + user.getUserId() + "&token=" + user.getToken()
				+ "&gid=1001&puid=" + FoyoOSSDK.getInstance().getDeviceUuid() + "&area="));
		assertTrue(url, url.contains("&mobileState=1&isVertical=1"));
		// The page is fetched from the server over HTTP to check that it greets this user.
		String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("User centre") && page.contains("(ID " + user.getUserId() + ")"));
		assertNotNull(shadowOf(web).getJavascriptInterface("OSJs"));
		assertFalse(web.getSettings().getAllowFileAccess());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Addresses under the server's own base URL load in the WebView. Any other address is
		// handed to an outside activity, and the WebView keeps its URL.
		assertFalse(client.shouldOverrideUrlLoading(web, sdk.baseUrl() + "floating/agreement"));
		assertTrue(client.shouldOverrideUrlLoading(web, "https://help.example.org/faq"));
		assertEquals("https://help.example.org/faq", shadowOf(game.get()).getNextStartedActivity().getDataString());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		Dialog menu = ShadowDialog.getLatestDialog();
		View error = menu.findViewById(ResourceUtil.getIdId("lin_net_error"));
		WebResourceError failed = new WebResourceError() {
			public int getErrorCode() {
				return -2;
			}

			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		};
		// A failed sub-resource such as an image leaves the page visible; only a main-frame
		// failure swaps in the error panel.
		client.onReceivedError(web, request(sdk.baseUrl() + "logo.png", false), failed);
		assertEquals(View.VISIBLE, web.getVisibility());
		client.onReceivedError(web, request(url, true), failed);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, error.getVisibility());
		// Loading another page first shows that retry goes back to the menu URL itself, not to
		// whatever was loaded last.
		web.loadUrl("about:blank");
		menu.findViewById(ResourceUtil.getIdId("tv_retry")).performClick();
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		menu.findViewById(ResourceUtil.getIdId("close_self")).performClick();
		assertFalse(menu.isShowing());
	}

	@Test
	public void deviceIdSurvivesRestartAndIsThePuidOfQuickLogin() {
		// Clears the cached device id, so it has to be read or made again.
		ReflectionHelpers.setStaticField(com.melretec.ossdk.agent.util.DeviceUtils.class, "deviceId", null);
		startAndLogin("btn_later");
		String id = FoyoOSSDK.getInstance().getDeviceUuid();
		List<Map<String, String>> logins = sdk.requests("user/sdk/v1/quick_login");
		assertEquals(id, logins.get(0).get("puid"));
		stop();
		// The cache is cleared again after stop. Getting the same id back shows that it outlives
		// the static field.
		ReflectionHelpers.setStaticField(com.melretec.ossdk.agent.util.DeviceUtils.class, "deviceId", null);
		assertEquals(id, FoyoOSSDK.getInstance().getDeviceUuid());
	}

	/**
	 * Builds a minimal GET request for onReceivedError; between calls only the URL and the
	 * main-frame flag differ.
	 */
	static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			public android.net.Uri getUrl() {
				return android.net.Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return mainFrame;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return false;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return Map.of();
			}
		};
	}
}
