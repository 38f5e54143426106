package com.velvetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (README: the start command). It launches the manifest's launcher
 * activity under Robolectric, as a phone would, and lets the app run its own course for
 * -Dstart.seconds (default 20) with the clock running in step with real time. It clicks nothing.
 * Each screen it reaches is saved as target/screens/NN-Activity.png, and its visible texts are
 * printed. Not a test: surefire runs it only when named, -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static final long STEP = 100;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		long end = 0;
		int screens = 0;
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
			// The app's time counts from its first screen on, not from Robolectric's own start-up.
			if (screens++ == 0)
				end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
			intent = null;
			while (intent == null && System.currentTimeMillis() < end) {
				run(Math.min(2000, end - System.currentTimeMillis()));
				intent = shadowOf(activity).getNextStartedActivity();
				if (intent == null)
					intent = shadowOf(app).getNextStartedActivity();
			}
			show(activity, screens);
		}
	}

	/** Lets the app's threads and its main looper run for ms of real and of looper time. */
	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += STEP) {
			Thread.sleep(STEP);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private static void show(Activity activity, int n) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		List<String> texts = new ArrayList<String>();
		texts(root, texts);
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + "): " + texts);
	}

	private static void texts(View view, List<String> texts) {
		if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}
}
