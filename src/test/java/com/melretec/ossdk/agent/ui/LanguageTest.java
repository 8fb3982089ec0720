/*
 * Checks that a language chosen through switchLanguage lasts. It must be applied to the app
 * resources, put into the float menu URL, reapplied when the system configuration changes or a new
 * OSApplication attaches, and sent with the next init request. The test reuses FloatBallTest's
 * static helpers and fields, and tearDown stops them through FloatBallTest.stop.
 */
package com.melretec.ossdk.agent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.common.Language;
import com.melretec.ossdk.agent.widget.FloatBallTest;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	@After
	public void tearDown() {
		FloatBallTest.stop();
	}

	@Test
	public void switchedLanguageIsKeptAppliedAtStartAndOnConfigChangeAndSentWithInitAndMenu() {
		FloatBallTest.startAndLogin("btn_later");
		OSApplication app = (OSApplication) RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		// TAIWAN sets the resources to Locale.TRADITIONAL_CHINESE and the menu URL to carry
		// lang=zh-TW.
		FoyoOSSDK.getInstance().switchLanguage(Language.TAIWAN);
		assertEquals(Locale.TRADITIONAL_CHINESE, res.getConfiguration().getLocales().get(0));
		FloatBallTest.tap();
		String url = shadowOf(FloatBallTest.menuWeb()).getLastLoadedUrl();
		assertTrue(url, url.contains("&lang=zh-TW&"));

		// The system switches to US; onConfigurationChanged must put the chosen locale back.
		Configuration system = new Configuration(res.getConfiguration());
		system.setLocale(Locale.US);
		res.updateConfiguration(system, res.getDisplayMetrics());
		app.onConfigurationChanged(system);
		assertEquals(Locale.TRADITIONAL_CHINESE, res.getConfiguration().getLocales().get(0));

		// The resources are set to US again, then a new OSApplication attaching the same base
		// context must reapply the saved choice.
		res.updateConfiguration(system, res.getDisplayMetrics());
		new OSApplication().attachBaseContext(app.getBaseContext());
		assertEquals(Locale.TRADITIONAL_CHINESE, res.getConfiguration().getLocales().get(0));

		// Rebuilding the game activity sends another init; waiting for a second one, the test
		// expects the first to carry language "0" and the newest to carry TAIWAN's value.
		FloatBallTest.game.pause().stop().destroy();
		FloatBallTest.game = Robolectric.buildActivity(AppActivity.class).setup();
		List<Map<String, String>> inits = FloatBallTest.sdk.requests("client/sdk/v1/init");
		AppHost.await(() -> inits.size() > 1, 5000);
		assertEquals("0", inits.get(0).get("language"));
		assertEquals(String.valueOf(Language.TAIWAN), inits.get(inits.size() - 1).get("language"));
	}
}
