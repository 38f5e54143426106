/*
 * Tests the launcher's welcome screen, which loads welcome pictures from the cloud stub into an
 * auto-scrolling pager and then goes on to the sign-in screen. It moves on either when the timed
 * scroll ends or when the enter button is pressed. The helpers start the launcher through the
 * package's launch intent, read a page picture's colour to tell when its bitmap has loaded, and
 * check which screen was started next. The last test routes only the picture downloads to a dead
 * port and checks that the pager still ends with three pages.
 */
package com.velvetor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.velvetor.FlashActivity;
import com.velvetor.LoginActivity;
import com.velvetor.R;
import com.velvetor.customView.AutoScrollViewPager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends LoginTestBase {

	/** The app's launcher, started as a phone starts it. */
	private static FlashActivity launch() {
		// Builds the launcher with the launch intent the package manager gives for this package,
		// as a home screen would.
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(FlashActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** The colour the picture on the pager's page `page` shows, once it has loaded. */
	private static int colour(AutoScrollViewPager pager, int page) {
		ImageView image = (ImageView) pager.getChildAt(page).findViewById(R.id.flash_imageView);
		// Returns 0 until a BitmapDrawable is set, so 0 reads as not loaded yet. The colour is the
		// top-left pixel with the alpha byte masked off, so an opaque 0xFF2E7D32 gives 0x2E7D32.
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
				// Waits for the adapter to be set, page 0 to exist as a child, and its picture to
				// have loaded.
				return pager.getAdapter() != null && pager.getChildCount() > 0 && colour(pager, 0) != 0;
			}
		});
		// the stand-in's three welcome pictures (stubs/devices.json), the first in its colour
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0x2E7D32, colour(pager, 0));
		// After 9 s the pager is on its last page, index 2, and nothing has been started yet. One
		// more second, 10 s in all, starts the sign-in screen.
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
		// The enter button does not wait for the timer: it starts sign-in and finishes the
		// launcher at once.
		click(flash, R.id.enter_button);
		assertLoginNext(flash);
		assertTrue(flash.isFinishing());
	}

	@Test
	public void picturesThatCantBeHadLeaveThreePages() throws Exception {
		// the welcome data comes in, but its pictures' server can't be reached
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final Proxy nowhere = new Proxy(Proxy.Type.HTTP, closed.getLocalSocketAddress());
		closed.close();
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only paths under /jobs/welcome/, the picture downloads, go to the dead proxy.
				// The welcome data itself goes direct.
				return Collections.singletonList(uri.getPath().startsWith("/jobs/welcome/") ? nowhere : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			FlashActivity flash = launch();
			final AutoScrollViewPager pager = (AutoScrollViewPager) flash.findViewById(R.id.flash_viewpager);
			waitFor(new Condition() {
				public boolean holds() {
					return pager.getAdapter() != null;
				}
			});
			// one callback at a time, so that a failed picture that added the pages again would show
			for (int i = 0; i < 50 && pager.getAdapter().getCount() == 3; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			assertEquals(3, pager.getAdapter().getCount());
		} finally {
			// The default selector is JVM-wide, so it is put back even when the test fails;
			// otherwise later tests' requests would still go through the dead proxy.
			ProxySelector.setDefault(proxies);
		}
	}
}
