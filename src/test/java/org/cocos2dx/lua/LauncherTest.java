/*
 * Robolectric tests for the launcher activity, which checks for an update, fetches a data file
 * from a CheckServer on port 5050, verifies it and then enters the game. setUp points the file and
 * download-record helpers at the app. Each test starts a server with a seeded payload and launches
 * activities through launch, so close can cancel their timers and destroy them afterwards. Prompts
 * are driven through the shadow alert dialogs. Downloads are checked through the server's list of
 * requested ranges, the status text, the stored progress and the bytes left in the file.
 */
package org.cocos2dx.lua;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elmerio.apk_download.DBHelper;
import com.elmerio.apk_download.ObbHelper;
import com.lhsgz.novastar.R;
import com.solririo.stub.CheckServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Payload from the latest data call; record and the file checks compare against it.
	 */
	byte[] data;
	File obb;
	/**
	 * Prompt text for a payload under 1 MB, which is shown as 0 MB.
	 */
	String ask;

	@Before
	public void setUp() {
		AppHost.grantStorage();
		ObbHelper.getInstance().onCreate(app);
		DBHelper.getInstance().onCreate(app);
		obb = new File(ObbHelper.getInstance().getObbPath());
		ask = str(R.string.text_ask_download1) + 0 + str(R.string.text_ask_download2);
	}

	/**
	 * Seeding Random with the size makes the payload repeatable for a given size.
	 */
	File data(int size) throws Exception {
		data = new byte[size];
		new Random(size).nextBytes(data);
		File f = File.createTempFile("main", ".obb");
		Files.write(f.toPath(), data);
		return f;
	}

	String str(int id) {
		return app.getString(id);
	}

	/**
	 * null clears the active network to act as offline; a type sets a connected network of that
	 * kind.
	 */
	void net(Integer type) {
		NetworkInfo ni = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ni);
		if (ni != null) {
			shadowOf(cm).setNetworkInfo(type, ni);
		}
	}

	/**
	 * Holds every launched controller, so close can clean up even after a failed assertion.
	 */
	static List<ActivityController<InitActivity>> launched = new ArrayList<>();

	static ActivityController<InitActivity> launch() {
		ActivityController<InitActivity> c = Robolectric.buildActivity(InitActivity.class).setup();
		launched.add(c);
		return c;
	}

	@After
	public void close() {
		for (ActivityController<InitActivity> c : launched) {
			// The timer is cancelled on every launched activity, including destroyed ones.
			c.get().timer.cancel();
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		launched.clear();
	}

	static String text(InitActivity a) {
		return ((TextView) a.findViewById(R.id.id_fileName)).getText().toString();
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when there is no alert or the latest one is no longer showing.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	String awaitAlert(String expected) {
		AppHost.await(() -> expected.equals(alert()), 8000);
		return alert();
	}

	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs what the click posted before the test looks again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog downloadDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The download dialog is recognised by its download button.
		return d != null && d.isShowing() && d.findViewById(R.id.download) != null ? d : null;
	}

	/**
	 * Writes the file content and stores version, progress and total size as if a download had
	 * reached that point; the total is the current payload's length.
	 */
	void record(int version, byte[] content, long progress) throws Exception {
		Files.write(obb.toPath(), content);
		DBHelper.getInstance().upgrade(version, progress, data.length);
	}

	static void enters(InitActivity a) {
		// Waits up to 15 s for the game activity to start; the launcher must be finishing by then.
		Intent next = AppHost.await(() -> shadowOf(a).getNextStartedActivity(), 15000);
		assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		launched.stream().filter(c -> c.get() == a).findFirst().get().pause().stop().destroy();
	}

	void entersWithData(InitActivity a) throws Exception {
		enters(a);
		assertEquals(str(R.string.text_check_correct), text(a));
		assertArrayEquals(data, Files.readAllBytes(obb.toPath()));
	}

	@Test
	public void checkShowsStorePromptAgainOnReturnOrNetError() throws Exception {
		CheckServer check = CheckServer.start(5050, data(1000));
		try {
			// With updates off, the launcher can only point the user to the store.
			check.setUpdatable(false);
			ActivityController<InitActivity> c = launch();
			InitActivity a = c.get();
			assertEquals(str(R.string.text_cannot_update), awaitAlert(str(R.string.text_cannot_update)));
			assertEquals(str(R.string.text_cannot_update), text(a));
			press(AlertDialog.BUTTON_POSITIVE);
			Intent store = shadowOf(a).getNextStartedActivity();
			assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
			ShadowAlertDialog.reset();
			// Returning from the store shows the same prompt again.
			c.pause().stop().restart().start().resume();
			assertEquals(str(R.string.text_cannot_update), alert());
		} finally {
			check.stop();
		}
		// With the server stopped, a new launch ends on the net error text.
		InitActivity a = launch().get();
		assertEquals(str(R.string.text_net_error),
				AppHost.await(() -> text(a).equals(str(R.string.text_net_error)) ? text(a) : null, 8000));
	}

	@Test
	public void downloadOnMobileAsksSizeThenFollowsProgressAndVerifies() throws Exception {
		// 3 MB plus 5 bytes is announced as 3 (3M in the dialog), the size in whole megabytes.
		CheckServer check = CheckServer.start(5050, data(3 * 1024 * 1024 + 5));
		try {
			// Pacing slows the transfer so the progress text can be observed.
			check.pace(60);
			InitActivity a = launch().get();
			String ask3 = str(R.string.text_ask_download1) + 3 + str(R.string.text_ask_download2);
			assertEquals(ask3, awaitAlert(ask3));
			assertEquals(str(R.string.text_miss_obb), text(a));
			press(AlertDialog.BUTTON_POSITIVE);
			Dialog d = downloadDialog();
			assertEquals(str(R.string.text_downloadmessage) + "3M", ((TextView) d.findViewById(R.id.message)).getText().toString());
			assertEquals(str(R.string.text_downloadbutton), ((TextView) d.findViewById(R.id.download)).getText().toString());
			d.findViewById(R.id.download).performClick();
			AppHost.await(() -> text(a).equals(str(R.string.text_downloading)), 5000);
			assertEquals(str(R.string.text_downloading), text(a));
			// Progress text looks like 12.34%  ( 1MB /3MB ), and the bar holds the integer part of
			// the percentage.
			String p = AppHost.await(() -> text(a).matches("\\d+\\.\\d\\d%  \\( \\d+MB /3MB \\)") ? text(a) : null, 10000);
			assertNotNull(text(a), p);
			assertEquals((int) Float.parseFloat(p.substring(0, p.indexOf('%'))),
					((ProgressBar) a.findViewById(R.id.id_progressBar)).getProgress());
			entersWithData(a);
			// A fresh download shows up as an unranged request followed by one for bytes 0 to the
			// length.
			assertEquals(Arrays.asList("", "bytes=0-" + data.length), check.ranges);
		} finally {
			check.stop();
		}
	}

	@Test
	public void interruptedDownloadResumesFromSavedProgressOnWifiAndOtherVersionStartsFresh() throws Exception {
		CheckServer check = CheckServer.start(5050, data(2000000));
		try {
			// On Wi-Fi there is no size question; the download dialog comes first.
			net(TYPE_WIFI);
			check.pace(50);
			ActivityController<InitActivity> c = launch();
			assertNull(alert());
			AppHost.await(LauncherTest::downloadDialog, 8000).findViewById(R.id.download).performClick();
			AppHost.await(() -> DBHelper.getInstance().getFileInfo().getProgress() > 0, 8000);
			// The activity is destroyed mid-download; the short sleep lets the saved progress
			// settle.
			c.pause().stop().destroy();
			Thread.sleep(500);
			long saved = DBHelper.getInstance().getFileInfo().getProgress();
			assertTrue(saved > 0 && saved < data.length);
			check.pace(0);
			InitActivity a = launch().get();
			// After a back press on the dialog the download still goes on, resuming at the saved
			// offset as the range list shows.
			AppHost.await(LauncherTest::downloadDialog, 8000).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			entersWithData(a);
			assertEquals(Arrays.asList("", "bytes=0-2000000", "", "bytes=" + saved + "-2000000"), check.ranges);

			check.ranges.clear();
			// A full record for version 120 is not reused: the download starts again from 0.
			record(120, new byte[120000], 120000);
			InitActivity b = launch().get();
			AppHost.await(LauncherTest::downloadDialog, 8000).findViewById(R.id.download).performClick();
			entersWithData(b);
			assertEquals(Arrays.asList("", "bytes=0-2000000"), check.ranges);
		} finally {
			check.stop();
		}
	}

	@Test
	public void verifyEntersOnMatchAndWipesOnMismatch() throws Exception {
		CheckServer check = CheckServer.start(5050, data(50000));
		try {
			// A complete, correct record for 121 enters without any request, so the test treats
			// 121 as the version the server reports.
			record(121, data, data.length);
			entersWithData(launch().get());
			assertTrue(check.ranges.isEmpty());

			byte[] bad = data.clone();
			// Flipping one bit is enough to fail verification. The file and the progress are then
			// wiped, and the user is asked again with 0 MB for 50000 bytes.
			bad[7] ^= 1;
			record(121, bad, data.length);
			InitActivity a = launch().get();
			assertEquals(ask, awaitAlert(ask));
			assertEquals(str(R.string.text_data_uncorrect), text(a));
			assertFalse(obb.exists());
			assertEquals(0, DBHelper.getInstance().getFileInfo().getProgress());
		} finally {
			check.stop();
		}
	}

	@Test
	public void failedDownloadRetriesThenAsksAndRetryWorks() throws Exception {
		CheckServer check = CheckServer.start(5050, data(40000));
		try {
			// The first two download attempts fail; after them the launcher asks before trying
			// again, and the retry succeeds.
			check.failDownloads(2);
			InitActivity a = launch().get();
			awaitAlert(ask);
			press(AlertDialog.BUTTON_POSITIVE);
			downloadDialog().findViewById(R.id.download).performClick();
			assertEquals(str(R.string.text_net_error), awaitAlert(str(R.string.text_net_error)));
			assertEquals(2, check.ranges.size());
			press(AlertDialog.BUTTON_POSITIVE);
			entersWithData(a);
		} finally {
			check.stop();
		}
	}

	@Test
	public void noNetworkAsksToRetryAndBackAsksBeforeLeaving() throws Exception {
		CheckServer check = CheckServer.start(5050, null);
		try {
			// When offline, the connection prompt shows at once.
			net(null);
			InitActivity a = launch().get();
			assertEquals(str(R.string.text_connect_net_fail), alert());
			// Kept so retry can still be pressed after the back prompt replaces it as the latest
			// dialog.
			AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(str(R.string.text_back), alert());
			// The negative button on the leave prompt keeps the launcher open.
			press(AlertDialog.BUTTON_NEGATIVE);
			assertFalse(a.isFinishing());
			net(TYPE_MOBILE);
			retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			enters(a);
		} finally {
			check.stop();
		}
	}

	@Test
	public void deniedStorageExplainsThenSettingsAndReturnChecksAgain() throws Exception {
		CheckServer check = CheckServer.start(5050, null);
		try {
			// With storage denied, the launcher explains before it requests the permission.
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ActivityController<InitActivity> c = launch();
			InitActivity a = c.get();
			assertEquals(str(R.string.text_write_permission_request1), alert());
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(InitActivity.REQUEST_WRITE_ASK_PERMISSIONS, shadowOf(a).getLastRequestedPermission().requestCode);
			// Cleared so the next started activity read is the settings screen.
			shadowOf(a).clearNextStartedActivities();
			// The denial is passed in directly as the result of the request.
			a.onRequestPermissionsResult(InitActivity.REQUEST_WRITE_ASK_PERMISSIONS,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
			assertEquals(str(R.string.text_no_writer_permission), alert());
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(str(R.string.text_go_setting), alert());
			press(AlertDialog.BUTTON_POSITIVE);
			Intent settings = shadowOf(a).getNextStartedActivity();
			assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
			assertEquals("package:" + a.getPackageName(), settings.getDataString());
			AppHost.grantStorage();
			// After storage is granted, returning to the launcher checks again and enters the
			// game.
			c.pause().stop().restart().start().resume();
			enters(a);
		} finally {
			check.stop();
		}
	}

	/**
	 * A horizontal swipe at y 100, from from to to, over 20 ms.
	 */
	static void fling(InitActivity a, float from, float to) {
		ViewFlipper f = a.findViewById(R.id.flipper);
		long t = SystemClock.uptimeMillis();
		f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		f.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		f.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 100, 0));
	}

	/**
	 * Returns the index of the first fully opaque dot if it matches the shown slide, -1 if it
	 * doesn't, and -2 if no dot is opaque.
	 */
	static Integer at(InitActivity a) {
		ViewGroup dots = a.findViewById(R.id.pageControl);
		int shown = ((ViewFlipper) a.findViewById(R.id.flipper)).getDisplayedChild();
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (dots.getChildAt(i).getAlpha() == 1f) {
				return i == shown ? i : -1;
			}
		}
		return -2;
	}

	@Test
	public void slidesFollowFlingsAndTimerWithDots() {
		net(null);
		InitActivity a = launch().get();
		ViewGroup dots = a.findViewById(R.id.pageControl);
		// There are seven dots, drawn white, and unselected ones sit at alpha 0.3.
		assertEquals(7, dots.getChildCount());
		assertEquals(0xffffffff, ((TextView) dots.getChildAt(3)).getCurrentTextColor());
		assertEquals(0.3f, dots.getChildAt(3).getAlpha(), 0);
		assertEquals(0, (int) at(a));
		// Swiping right from slide 0 wraps to 6; the five left swipes then go to 0, 1, 2, 3 and 4.
		fling(a, 100, 500);
		assertEquals(6, (int) at(a));
		for (int i = 0; i < 5; i++) {
			fling(a, 500, 100);
		}
		assertEquals(4, (int) at(a));
		// The timer moves from 4 to 5 within 3 s, then waits more than 4.5 s before moving to 6.
		assertEquals(5, (int) AppHost.await(() -> at(a) == 4 ? null : at(a), 3000));
		long t = System.currentTimeMillis();
		assertEquals(6, (int) AppHost.await(() -> at(a) == 5 ? null : at(a), 7000));
		assertTrue(System.currentTimeMillis() - t > 4500);
		// A left swipe from the last slide wraps to 0.
		fling(a, 500, 100);
		assertEquals(0, (int) at(a));
	}
}
