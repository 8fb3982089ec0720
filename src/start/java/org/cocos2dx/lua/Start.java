/*
 * Runs the whole app under Robolectric from a plain main method and prints what each stage shows.
 * main hands the class to JUnitCore, which runs the one test, run, under RobolectricTestRunner.
 * run starts a CheckServer on port 5050 and an SdkServer, points the SDK's URLs at the SdkServer,
 * launches InitActivity, follows it to AppActivity and waits for SDK init. It then plays a guest
 * login through AppActivity's statics. printResults drains Cocos2dxLuaJavaBridge.CALLS after each
 * stage, so each printed batch holds only the calls made since the last one.
 */
package org.cocos2dx.lua;

import android.app.Activity;

import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.response.Urls;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.ui.OSUpgradeActivity;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.stub.SdkServer;
import com.solririo.stub.CheckServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start. Robolectric hosts the app: the stand-in servers come up, InitActivity is
 * launched as the launcher would, AppActivity follows, and the script's part is played through
 * AppActivity's statics. It prints what each screen shows and each result the script receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// Going through JUnitCore rather than calling run directly lets the Robolectric runner set
		// up the Android environment first.
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit status is 0 only if the test passed and 1 otherwise, so a shell can check the
		// outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		CheckServer check = CheckServer.start(5050, null);
		SdkServer sdk = SdkServer.start(0);
		try {
			// This is done before any activity is built, so the requests the app makes while
			// starting already go to this server.
			AppHost.pointSdkAt(sdk);
			AppHost.grantStorage();
			InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
			System.out.println("InitActivity shows: " + AppHost.texts(init));
			AppActivity game = AppHost.follow(init, AppActivity.class, 10000);
			System.out.println("AppActivity running: " + !game.isFinishing());
			// await also returns when the time runs out, so the next line prints whether init
			// really finished.
			AppHost.await(() -> ConfigManager.getInstance().isInitialized(), 5000);
			System.out.println("SDK init answered by " + Urls.ApiUrls.getBaseUrl() + ": " + ConfigManager.getInstance().isInitialized());
			AppActivity.checkInitSdk();
			AppActivity.getSdkRet();
			// The lambda returns null while no report has arrived, which keeps await polling; true
			// ends the wait.
			AppHost.await(() -> sdk.statisticReports().isEmpty() ? null : true, 5000);
			System.out.println("SDK server received statistics: " + sdk.statistics());
			printResults();

			System.out.println("script -> LOGIN");
			AppActivity.doSdkReq("{\"sdkCmd\":1}");
			// The login screen and the upgrade screen are both looked for among the activities
			// started from game.
			Activity chooser = AppHost.follow(game, OS3LoginActivity.class, 5000);
			System.out.println("OS3LoginActivity shows: " + AppHost.texts(chooser));
			click(chooser, "tv_guest_login");
			Activity upgrade = AppHost.follow(game, OSUpgradeActivity.class, 5000);
			System.out.println("OSUpgradeActivity shows: " + AppHost.texts(upgrade));
			click(upgrade, "btn_later");
			// Once the upgrade screen is left, this delivers the login result to the script, and
			// printResults shows it.
			AppActivity.getSdkRet();
			printResults();
		} finally {
			// The servers are stopped in finally, so a failed step still frees their ports.
			check.stop();
			sdk.stop();
		}
	}

	/**
	 * Resolves the id name through ResourceUtil and clicks it. The condition is always null, so
	 * await just runs the main looper for about 300 ms and lets the click's effects play out.
	 */
	private static void click(Activity activity, String id) {
		activity.findViewById(ResourceUtil.getIdId(id)).performClick();
		AppHost.await(() -> null, 300);
	}

	private static void printResults() {
		for (String call : Cocos2dxLuaJavaBridge.CALLS) {
			System.out.println("script <- " + call);
		}
		Cocos2dxLuaJavaBridge.CALLS.clear();
	}
}
