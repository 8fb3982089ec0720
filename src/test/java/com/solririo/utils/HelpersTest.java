/*
 * Robolectric tests for small utilities: a folder MD5 with its delete helpers, a repeating notify
 * timer, a layout that places children at scaled rectangles, a logger gated by a debug flag, and a
 * request signer. Each test builds its own input, either files in a temporary folder or plain
 * values, and checks the outcome directly.
 */
package com.solririo.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import weiget.WebviewLayout;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, zero-padded to 32 digits so that hashes starting with
	 * zero bytes keep their full length.
	 */
	static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	/**
	 * Takes paths and texts in pairs and creates parent folders, so put(dir, "d/y", "2") writes
	 * file y inside d.
	 */
	private static void put(File dir, String... pathText) throws Exception {
		for (int i = 0; i < pathText.length; i += 2) {
			File f = new File(dir, pathText[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), pathText[i + 1].getBytes("UTF-8"));
		}
	}

	@Test
	public void folderMd5IgnoresListingOrderAndDeletesRemoveOnlyWhatTheyName() throws Exception {
		File a = tmp.newFolder("a"), b = tmp.newFolder("b");
		put(a, "x", "1", "d/y", "2", "z", "3");
		put(b, "z", "3", "d/y", "2", "x", "1");
		// The folder hash is the MD5 of the file MD5s joined in the order d/y, x, z. Both folders
		// give this value although their files were written in different orders.
		String want = md5(md5("2") + md5("1") + md5("3"));
		assertEquals(want, CheckMD5.doMd5ByDict(a.getPath()));
		assertEquals(want, CheckMD5.doMd5ByDict(b.getPath()));
		// A missing path and a plain file both give an empty string.
		assertEquals("", CheckMD5.doMd5ByDict(new File(a, "none").getPath()));
		assertEquals("", CheckMD5.doMd5ByDict(new File(a, "x").getPath()));
		CheckMD5.DeleteCache(new File(a, "none").getPath(), "d");
		// Afterwards only d is left in a; the earlier call on a missing folder must not throw.
		CheckMD5.DeleteCache(a.getPath(), "d");
		assertArrayEquals(new String[]{"d"}, a.list());
		// DeleteByPath leaves the folder d in place, while on d/y it removes that file.
		CheckMD5.DeleteByPath(new File(a, "d").getPath());
		CheckMD5.DeleteByPath(new File(a, "d/y").getPath());
		assertArrayEquals(new String[0], new File(a, "d").list());
		CheckMD5.Delete(b);
		assertFalse(b.exists());
	}

	@Test
	public void notifyTimerCallsEverySevenSecondsOnlyWhileResumedUntilStopped() throws Exception {
		AtomicInteger on = new AtomicInteger(), off = new AtomicInteger();
		NotifyTimer resumed = new NotifyTimer(on::incrementAndGet);
		NotifyTimer paused = new NotifyTimer(off::incrementAndGet);
		NotifyTimer stopped = new NotifyTimer(off::incrementAndGet);
		Thread.sleep(500);
		resumed.Resume();
		paused.Resume();
		paused.Pause();
		stopped.Stop();
		stopped.Resume();
		// 7200 ms covers one seven-second period. The resumed timer fires once, while the paused
		// timer and the stopped one (resumed after Stop) never fire.
		Thread.sleep(7200);
		resumed.Stop();
		paused.Stop();
		assertEquals(1, on.get());
		assertEquals(0, off.get());
	}

	@Test
	public void webviewLayoutPutsEachChildAtItsScaledRectangle() {
		Application app = RuntimeEnvironment.getApplication();
		WebviewLayout w = new WebviewLayout(app);
		View one = new View(app), two = new View(app);
		w.addView(one);
		w.addView(two);
		// Each child takes four numbers (left, top, right, bottom), multiplied by 1.5 and
		// truncated: 1, 3, 5, 7 becomes 1, 4, 7, 10.
		w.setLocation(new int[]{10, 20, 110, 220, 1, 3, 5, 7}, 1.5f);
		w.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		w.layout(0, 0, 400, 400);
		assertArrayEquals(new int[]{15, 30, 165, 330, 1, 4, 7, 10}, new int[]{one.getLeft(), one.getTop(), one.getRight(), one.getBottom(),
				two.getLeft(), two.getTop(), two.getRight(), two.getBottom()});
	}

	@Test
	public void logUtilsLogsOnlyWhileDebugIsOn() {
		boolean was = LogUtils.isDebug;
		try {
			LogUtils.isDebug = false;
			LogUtils.i("hidden");
			LogUtils.e("t", "hidden");
			LogUtils.isDebug = true;
			LogUtils.d("shown");
			LogUtils.e("t", "shown too");
		} finally {
			// The static flag is restored, so other tests see its old value.
			LogUtils.isDebug = was;
		}
		List<String> seen = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Only this test's tags are kept, since the shadow log holds everything that was
			// logged.
			if (item.tag.equals("way") || item.tag.equals("t")) {
				seen.add(item.tag + ":" + item.msg);
			}
		}
		// Messages logged without a tag appear under way.
		assertEquals(List.of("way:shown", "t:shown too"), seen);
	}

	@Test
	public void requestAuthSignsContentPlusSecretAndRefusesWithoutKeys() throws Exception {
		// The expected signature is the MD5 of the content followed by the second constructor
		// argument.
		assertEquals(md5("body" + "s3cret"), new com.alibaba.mtl.log.f.a("key", "s3cret", true).a("body"));
		assertNull(new com.alibaba.mtl.log.f.a(null, "s3cret", true).a("body"));
		assertNull(new com.alibaba.mtl.log.f.a("key", null, true).a("body"));
		List<ShadowLog.LogItem> why = ShadowLog.getLogsForTag("BaseRequestAuth");
		// Each refused call logs once under this tag.
		assertEquals(2, why.size());
		assertEquals("There is no appkey,please check it!", why.get(1).msg);
	}
}
