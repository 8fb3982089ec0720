/*
 * Checks the runtime permission chain that AppActivity starts, with a stub SdkServer run around
 * each test. asked() checks that the latest request is new, names exactly one permission and has
 * the expected code. deny() answers a request with a refusal and checks the refusal dialog, and
 * click() presses a dialog button and drains the main looper. The tests cover the chain set up by
 * game id 5002 in the manifest metadata, asking again after the activity is recreated, and the
 * explicit requestPermission path with retry, app settings and exit.
 */
package com.melretec.ossdk.agent.permission;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.util.SdkConfig;
import com.melretec.stub.SdkServer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class PermissionChainTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SdkServer sdk;
	private ActivityController<AppActivity> ctl;

	@Before
	public void up() throws Exception {
		sdk = SdkServer.start(0);
		AppHost.pointSdkAt(sdk);
	}

	@After
	public void down() {
		sdk.stop();
	}

	private AppActivity start() {
		ctl = Robolectric.buildActivity(AppActivity.class).setup();
		return ctl.get();
	}

	/**
	 * assertNotSame compares object identity, so a repeated request for the same permission still
	 * counts as new; passing null accepts the first request.
	 */
	private ShadowActivity.PermissionsRequest asked(String permission, int code, ShadowActivity.PermissionsRequest before) {
		ShadowActivity.PermissionsRequest r = shadowOf(ctl.get()).getLastRequestedPermission();
		assertNotSame(before, r);
		assertArrayEquals(new String[]{permission}, r.requestedPermissions);
		assertEquals(code, r.requestCode);
		return r;
	}

	/**
	 * askAgain sets the rationale flag the SDK reads: the tests expect true to offer "Ask again"
	 * and false to offer "Open settings", with the same title and message in both cases.
	 */
	private AlertDialog deny(ShadowActivity.PermissionsRequest r, boolean askAgain) {
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(r.requestedPermissions[0], askAgain);
		ctl.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Storage permission was refused", shadowOf(d).getMessage());
		assertEquals("Ask again", shadowOf(d).getTitle());
		return d;
	}

	private void click(AlertDialog d, int which, String text) {
		assertEquals(text, d.getButton(which).getText());
		d.getButton(which).performClick();
		// Idling the main looper runs whatever the click posted before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The permission chain's singletons keep their state for the process: each test gets a fresh
	// sandbox, a new process.
	@Test
	@Config(instrumentedPackages = "sandbox.permission5002")
	public void platform5002InitAsksEachMissingPermissionInTurnAndEnds() {
		// The game id is written into the manifest metadata before start(), because setup alone
		// starts this chain; READ_EXTERNAL_STORAGE is granted in advance, so it is never asked.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt(SdkConfig.gameIdKey, 5002);
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
		AppActivity act = start();
		ShadowActivity.PermissionsRequest r = null;
		String[] order = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, CAMERA, READ_PHONE_STATE};
		int[] codes = {1001, 1003, 1004, 1000};
		for (int i = 0; i < order.length; i++) {
			r = asked(order[i], codes[i], r);
			// The grant goes into the shadow app before the result is delivered, so the SDK's next
			// check sees it as held and moves on to the next permission.
			shadowOf(app).grantPermissions(order[i]);
			act.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		}
		// After the last grant no new request and no dialog appear, so the chain ends.
		assertSame(r, shadowOf(act).getLastRequestedPermission());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@Config(instrumentedPackages = "sandbox.permissionRecreated")
	public void recreatedGameIsTheOneAskedAgain() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt(SdkConfig.gameIdKey, 5002);
		start();
		ShadowActivity.PermissionsRequest r = asked(WRITE_EXTERNAL_STORAGE, 1001, null);
		// ctl.get() now returns the new activity, so asked() checks that the recreated instance is
		// the one asked again.
		ctl.recreate();
		deny(asked(WRITE_EXTERNAL_STORAGE, 1001, r), true);
	}

	@Test
	@Config(instrumentedPackages = "sandbox.permissionDenied")
	public void deniedStorageRetriesThenSettingsAsksAgainOnReturnAndExitLeaves() {
		AppActivity act = start();
		// Without the 5002 game id nothing is asked at start; requestPermission starts the storage
		// request.
		FoyoOSSDK.getInstance().requestPermission();
		ShadowActivity.PermissionsRequest r = asked(WRITE_EXTERNAL_STORAGE, 1001, null);
		click(deny(r, true), AlertDialog.BUTTON_POSITIVE, "Ask again");
		r = asked(WRITE_EXTERNAL_STORAGE, 1001, r);
		click(deny(r, false), AlertDialog.BUTTON_POSITIVE, "Open settings");
		ShadowActivity.IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		assertEquals(10001, settings.requestCode);
		// Coming back from settings through restart and resume asks for storage again.
		ctl.pause().stop().restart().start().resume();
		r = asked(WRITE_EXTERNAL_STORAGE, 1001, r);
		AlertDialog d = deny(r, false);
		SecurityManager none = System.getSecurityManager();
		// System.exit would end the test JVM, so checkExit throws and carries the status;
		// checkPermission is left empty so other checks pass, and the previous manager is put back
		// in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			click(d, AlertDialog.BUTTON_NEGATIVE, "Exit game");
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(none);
		}
		// Besides exiting with status 0, the exit button finishes the activity and kills the
		// current process.
		assertTrue(act.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
