/*
 * Tests statistics and crash reporting against an SdkServer that is started before each test and
 * stopped after it. stat returns the first recorded statistic with the given evt, or null, which
 * keeps AppHost.await polling. login plays a guest login from the script and returns the timer
 * threads it started. The scheduler test then expects those threads to end on logout and on
 * destroy. The crash test swaps the default uncaught exception handler and restores it in finally.
 */
package com.melretec.ossdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melretec.ossdk.agent.common.CrashHandler;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.ui.OSUpgradeActivity;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.DeviceUtils;
import com.melretec.stub.SdkServer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SdkReportTest {
	private SdkServer sdk;

	@Before
	public void start() {
		sdk = SdkServer.start(0);
		AppHost.pointSdkAt(sdk);
	}

	@After
	public void stop() {
		sdk.stop();
	}

	private Map<String, String> stat(String evt) {
		return sdk.statistics().stream().filter(p -> evt.equals(p.get("evt"))).findFirst().orElse(null);
	}

	private static Set<Thread> timers() {
		// java.util.Timer names its threads Timer-0, Timer-1 and so on by default, so this
		// collects the live timer threads.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getName().matches("Timer-\\d+")).collect(Collectors.toSet());
	}

	/** A script login: first as a guest from the login screen, then the saved guest is checked; the bind screen is skipped. */
	private Set<Thread> login(AppActivity game, boolean first) {
		// The snapshot taken before the login means only timers started by this login are counted;
		// exactly two are expected.
		Set<Thread> before = timers();
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		// On a first login the chooser appears and the guest entry is clicked. On a later login
		// the saved guest is checked without a chooser.
		if (first) {
			OS3LoginActivity login = AppHost.follow(game, OS3LoginActivity.class, 5000);
			login.findViewById(login.getIdRes("tv_guest_login")).performClick();
		}
		// Pressing back on the upgrade screen skips binding. getSdkRet then delivers the login
		// result.
		AppHost.follow(game, OSUpgradeActivity.class, 5000).onBackPressed();
		AppActivity.getSdkRet();
		Set<Thread> started = timers();
		started.removeAll(before);
		assertEquals(2, started.size());
		return started;
	}

	private static void awaitEnded(Set<Thread> threads) {
		// await returns the last value of the condition, so this is true only if every thread
		// ended within 3 s.
		assertTrue(AppHost.await(() -> threads.stream().noneMatch(Thread::isAlive), 3000));
	}

	@Test
	public void statisticsReadableAndSchedulerReports110AfterLoginUntilLogoutOrDestroy() {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity game = controller.get();
		// Event 101 is expected once the app opens, with the game id from the manifest and the
		// device id as puid.
		Map<String, String> open = AppHost.await(() -> stat("101"), 5000);
		assertEquals("1001", open.get("gid"));
		assertEquals(DeviceUtils.getDeviceId(), open.get("puid"));

		Set<Thread> timers = login(game, true);
		String uid = AccountUtils.getCurrentUser().getUserId();
		assertEquals(uid, AppHost.await(() -> stat("105"), 5000).get("userid"));
		// Event 110 is waited for up to 12 s after login and must carry the user id and online=10.
		Map<String, String> online = AppHost.await(() -> stat("110"), 12000);
		assertEquals(uid, online.get("userid"));
		assertEquals("10", online.get("online"));

		// sdkCmd 8 is logout. Its answer is delivered, and then both timers must stop.
		AppActivity.doSdkReq("{\"sdkCmd\":8}");
		AppActivity.getSdkRet();
		awaitEnded(timers);

		timers = login(game, false);
		// A second login is ended by destroying the activity instead, and its timers must stop as
		// well.
		controller.pause().stop().destroy();
		awaitEnded(timers);
	}

	@Test
	public void crashIsWrittenHandedOnUploadedAndItsFileDeletedOnlyAfter200() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.grantStorage();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		List<String> heard = new ArrayList<>();
		List<String> msgs = new ArrayList<>();
		try {
			// The handler is set before CrashHandler.init, so it is what CrashHandler finds as the
			// current default and passes crashes on to.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
			CrashHandler.getInstance().init(app);
			FoyoOSSDK.getInstance().setCrashInfoListener((msg, text) -> {
				msgs.add(msg);
				heard.add(text);
			});
			Thread crash = new Thread(() -> {
				// The quotes in the message check that the text survives being placed inside the
				// JSON message.
				throw new IllegalStateException("boom \"now\"");
			});
			crash.start();
			crash.join();

			assertEquals("boom \"now\"", handedOn.get(0).getMessage());
			// The crash log is expected as exactly one file under the external cache's
			// gamesdk/log. grantStorage above makes that storage available.
			File[] files = new File(app.getExternalCacheDir(), "gamesdk/log").listFiles();
			assertEquals(1, files.length);
			String text = new String(Files.readAllBytes(files[0].toPath()));
			assertTrue(text, text.contains("IllegalStateException: boom"));

			sdk.fail("tj/sdk/v1/crash", 500);
			// Ten seconds of looper time let the scheduled upload run. The short extra wait gives
			// the failed answer time to be handled before the file is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			AppHost.await(() -> sdk.requests().stream().anyMatch(r -> r.startsWith("tj/sdk/v1/crash")), 5000);
			AppHost.await(() -> false, 500);
			// After the failed upload the file must still be there.
			assertTrue(files[0].exists());
			assertEquals(text, heard.get(0));
			// The listener gets both the raw text and a JSON message whose markdown.text equals
			// the file contents.
			assertEquals(text, new JSONObject(msgs.get(0)).getJSONObject("markdown").getString("text"));

			sdk.fail("tj/sdk/v1/crash", 0);
			// The upload is started again, now with a success answer, and this time the file must
			// be deleted.
			CrashHandler.getInstance().uploadExceptionToServer();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertTrue(AppHost.await(() -> !files[0].exists(), 5000));
			assertEquals(text, sdk.crashReports().get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
