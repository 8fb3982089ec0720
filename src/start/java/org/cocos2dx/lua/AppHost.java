package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretec.ossdk.agent.response.Urls;
import com.melretec.stub.SdkServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Does the host's part for the start and the tests: points the SDK at its stand-in server, grants
 * what the launcher asks, starts activities as Android would and runs the main looper.
 */
public final class AppHost {
	private AppHost() {
	}

	public static void pointSdkAt(SdkServer server) {
		Urls.ApiUrls.setBaseUrl(server.baseUrl());
		Urls.TjUrls.setBaseUrl(server.baseUrl());
	}

	/** Storage mounted and its permissions granted, as on a device where the player allowed them. */
	public static void grantStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Runs the main looper until the condition gives a value, for at most the given time. */
	public static <T> T await(Supplier<T> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			if ((value != null && !Boolean.FALSE.equals(value)) || System.currentTimeMillis() > end) {
				return value;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The next activity the given one started, brought up as Android would. */
	public static <A extends Activity> A follow(Activity from, Class<A> type, long millis) {
		Intent next = await(() -> shadowOf(from).getNextStartedActivity(), millis);
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The texts a view tree shows, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts of the dialog now on top, or an empty list. */
	public static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
