/*
 * Tests SDK initialization against an SdkServer: how the init answer fills ConfigManager, and what
 * follows a zero game id, a login before init, failing init answers and a missing network.
 * startApp starts a server only if the test has not already started one, points the SDK's URLs at
 * it and builds AppActivity, whose setup begins init. stop shuts down whatever server the test
 * started. AppHost.await also runs the main looper, so callbacks posted to it can run while a test
 * waits.
 */
package com.melretec.ossdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melretec.ossdk.agent.listener.OSLoginListener;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.LoginRequest;
import com.melretec.ossdk.agent.response.Urls;
import com.melretec.ossdk.agent.ui.OSInitErrorActivity;
import com.melretec.stub.SdkServer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
	/**
	 * This path is used both to make the server fail init and to count init requests among those
	 * it recorded.
	 */
	private static final String INIT = "client/sdk/v1/init";
	private SdkServer sdk;

	@After
	public void stop() {
		// loginBeforeInit never starts a server, so sdk can still be null here.
		if (sdk != null) {
			sdk.stop();
		}
	}

	private AppActivity startApp() {
		// Reusing a server the test has already started keeps any fail settings made on it before
		// the app starts.
		if (sdk == null) {
			sdk = SdkServer.start(0);
		}
		AppHost.pointSdkAt(sdk);
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@Test
	public void initAnswerFillsConfigAndHttpDnsSendsApiHostButNotToStatistics() throws Exception {
		Path file = Files.createTempFile("sdk", ".properties");
		// Each key sets one field of the init answer. The asserts below expect {base} to come back
		// as the server's base URL.
		Files.write(file, ("http_dns=1\nfloating=0\nbindtips=2\nmobile=0\npassword=1\nagreement.state=1\n"
				+ "agreement.url={base}floating/agreement\nphonecode=+65:Singapore\n").getBytes());
		System.setProperty("sdkserver.settings", file.toString());
		try {
			sdk = SdkServer.start(0);
		} finally {
			// The property is cleared right after start, so servers started by other tests don't
			// pick up these settings.
			System.clearProperty("sdkserver.settings");
		}
		Urls.ApiUrls.setBaseUrl(sdk.baseUrl());
		// The statistics base points at another host on purpose; the asserts expect init to move
		// it onto the SDK server.
		Urls.TjUrls.setBaseUrl("http://tj.gamesdk.example/");
		Robolectric.buildActivity(AppActivity.class).setup();
		ConfigManager c = ConfigManager.getInstance();
		// Waiting for bindtips=2 to show in ConfigManager tells the test that the init answer has
		// been applied.
		AppHost.await(() -> "2".equals(c.getBindTips()), 5000);

		assertEquals(sdk.baseUrl(), Urls.ApiUrls.getBaseUrl());
		assertEquals(sdk.baseUrl() + "tj/sdk/v1/client", Urls.TjUrls.getClientUrl());
		// The flags set to 1 in the settings must read true here, and those set to 0 must read
		// false.
		assertTrue(c.isInitialized() && c.isHttpDnsEnabled() && c.isPasswordEnabled() && c.isAgreementAccepted());
		assertFalse(c.isFloatingEnabled() || c.isMobileEnabled());
		assertEquals(sdk.baseUrl() + "floating/agreement", c.getAgreementContent());
		assertEquals(1, c.getPhoneCodes().size());
		// The single entry "+65:Singapore" is expected to be split at the colon into a code and a
		// name.
		assertEquals("+65 Singapore", c.getPhoneCodes().get(0).code + " " + c.getPhoneCodes().get(0).name);
		Field config = ConfigManager.class.getDeclaredField("config");
		config.setAccessible(true);
		// Serializing the private config field throws NotSerializableException if any part of it
		// can't be serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(config.get(c));

		sdk.requests().clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // init's second device report
		// A script role report, type 1 for role r1, which the test expects to trigger a statistics
		// request.
		AppActivity.doSdkReq("{\"sdkCmd\":5,\"data\":{\"type\":1,\"roleId\":\"r1\"}}");
		AppHost.await(() -> sdk.requests().size() >= 2, 5000);
		String port = sdk.baseUrl().replaceAll("\\D+$", "").replaceAll(".*:", ":");
		List<String> seen = new ArrayList<>(sdk.requests());
		// The two requests arrive asynchronously, so sorting them removes any dependence on their
		// order; client/... sorts before tj/....
		seen.sort(null);
		assertEquals(Arrays.asList(INIT + " 127.0.0.1", "tj/sdk/v1/client 127.0.0.1" + port), seen);
	}

	@Test
	public void zeroGameIdInManifestGivesInitStatus3() {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest meta-data is changed before the app starts, so init reads the zero game id.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt("melretec_game_id", 0);
		List<Integer> statuses = new ArrayList<>();
		// The listener is registered before startApp so it hears the statuses of this start.
		// statuses.toString() in the assert shows all of them on failure.
		FoyoOSSDK.getInstance().setInitStatusListener((status, msg) -> statuses.add(status));
		startApp();
		assertTrue(statuses.toString(), statuses.contains(3));
	}

	@Test
	@Config(instrumentedPackages = "sandbox.loginBeforeInit")
	public void loginBeforeInitTellsTheLoginListenerItFailed() {
		List<String> heard = new ArrayList<>();
		FoyoOSSDK.getInstance().setLoginListener(new OSLoginListener() {
			public void osLoginSuccess(LoginRequest r) { heard.add("login"); }
			public void osLoginFail(String msg) { heard.add(msg); }
			public void osLoginCancel() { heard.add("cancel"); }
		});
		// No AppActivity was built, so init never ran. The listener must get exactly one failure
		// message, and neither a success nor a cancel.
		FoyoOSSDK.getInstance().login(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(Arrays.asList("Failed to initialize the interface，please  wait a later"), heard);
	}

	@Test
	public void failedInitOpensErrorScreenWhoseRetryAsksAgainAndCloses() {
		sdk = SdkServer.start(0);
		// The first init answer fails, so the game opens the error screen.
		sdk.fail(INIT, 200);
		AppActivity game = startApp();
		OSInitErrorActivity error = AppHost.follow(game, OSInitErrorActivity.class, 5000);

		// Each retry closes the error screen and asks again. This one fails too, so a new error
		// screen must follow.
		sdk.fail(INIT, 500);
		error.findViewById(error.getIdRes("btn_try_again")).performClick();
		assertTrue(error.isFinishing());
		OSInitErrorActivity again = AppHost.follow(error, OSInitErrorActivity.class, 5000);

		// With this setting the third attempt is expected to succeed, so no further screen starts.
		sdk.fail(INIT, 0);
		again.findViewById(again.getIdRes("btn_try_again")).performClick();
		assertTrue(again.isFinishing());
		// Three logged responses mean all three attempts were answered before the counts are
		// checked.
		AppHost.await(() -> ShadowLog.getLogsForTag("OSSDK").stream()
				.filter(l -> l.msg.startsWith("onSucceed responseCode")).count() == 3 ? true : null, 5000);
		assertEquals(3, sdk.requests().stream().filter(r -> r.startsWith(INIT)).count());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void withoutNetworkRequestsFailAtOnceWithToastAndInitFailure() {
		Application app = RuntimeEnvironment.getApplication();
		// With no active network, requests are expected to fail before they reach the server.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Activity game = startApp();
		shadowOf(Looper.getMainLooper()).idle();

		// The toast's text is read from its view tree.
		assertEquals(Arrays.asList("Network error"), AppHost.texts(ShadowToast.getLatestToast().getView()));
		assertEquals(OSInitErrorActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertTrue(sdk.requests().isEmpty());
	}
}
