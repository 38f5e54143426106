package com.velvetor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.velvetor.FlashActivity;
import com.velvetor.LoginActivity;
import com.velvetor.R;
import com.velvetor.customView.AutoScrollViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends LoginTestBase {

	/** The app's launcher, started as a phone starts it. */
	private static FlashActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return (FlashActivity) Robolectric.buildActivity(FlashActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** The colour the picture on the pager's page `page` shows, once it has loaded. */
	private static int colour(AutoScrollViewPager pager, int page) {
		ImageView image = (ImageView) pager.getChildAt(page).findViewById(R.id.flash_imageView);
		if (!(image.getDrawable() instanceof BitmapDrawable))
			return 0;
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF;
	}

	private static void assertLoginNext(Activity from) {
		assertEquals(LoginActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsTheCloudsPicturesThenOpensLoginAfter10s() throws Exception {
		FlashActivity flash = launch();
		final AutoScrollViewPager pager = (AutoScrollViewPager) flash.findViewById(R.id.flash_viewpager);
		waitFor(new Condition() {
			public boolean holds() {
				return pager.getAdapter() != null && pager.getChildCount() > 0 && colour(pager, 0) != 0;
			}
		});
		// the stand-in's three welcome pictures (stubs/devices.json), the first in its colour
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0x2E7D32, colour(pager, 0));
		advance(9000);
		assertEquals(2, pager.getCurrentItem());
		assertNull(shadowOf(flash).getNextStartedActivity());
		advance(1000);
		assertLoginNext(flash);
	}

	@Test
	public void theEnterButtonOpensLogin() throws Exception {
		FlashActivity flash = launch();
		final AutoScrollViewPager pager = (AutoScrollViewPager) flash.findViewById(R.id.flash_viewpager);
		waitFor(new Condition() {
			public boolean holds() {
				return pager.getAdapter() != null;
			}
		});
		click(flash, R.id.enter_button);
		assertLoginNext(flash);
		assertTrue(flash.isFinishing());
	}

	@Test
	public void aPictureThatFailsToLoadLeavesThreePages() throws Exception {
		// the first picture's copy in the cache is broken, so it fails each time it loads
		FileOutputStream broken = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(),
				String.valueOf("http://purifier.example/jobs/welcome/1.png".hashCode())));
		broken.write("broken".getBytes());
		broken.close();
		FlashActivity flash = launch();
		final AutoScrollViewPager pager = (AutoScrollViewPager) flash.findViewById(R.id.flash_viewpager);
		waitFor(new Condition() {
			public boolean holds() {
				for (int i = 0; pager.getAdapter() != null && i < pager.getChildCount(); i++)
					if (colour(pager, i) == 0x1565C0)
						return true;
				return false;
			}
		});
		Thread.sleep(500);
		idle();
		assertEquals(3, pager.getAdapter().getCount());
	}
}
