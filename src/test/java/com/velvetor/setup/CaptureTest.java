/*
 * Scans a QR code from a built camera frame in the zigbee gateway step and checks both ways out of
 * the capture screen: a decoded code finishes with RESULT_OK and fills the serial field
 * upper-cased, while Back returns no code and a toast.
 */
package com.velvetor.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velvetor.CaptureActivity;
import com.velvetor.LocationActivity;
import com.velvetor.R;
import com.velvetor.SetupZigbeeActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends SetupTestBase {
	@Test
	public void aFrameWithAQrCodeFillsTheSerialAndBackReportsNoResult() throws Exception {
		// Grid position 9 leads, after the location step, to the zigbee setup screen.
		LocationActivity location = locate(9);
		click(location, R.id.next_button);
		SetupZigbeeActivity zigbee = next(location, SetupZigbeeActivity.class);

		click(zigbee, R.id.scan_imageView);
		final CaptureActivity capture = next(zigbee, CaptureActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture
				.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Robolectric calls no surface callbacks by itself; surfaceCreated lets the activity open
		// its camera before a frame is fed.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// Read by reflection, so this depends on the activity's field being named camera.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(frame("gw00a1b2", 640, 480));
		// Decoding may finish after the preview callback returns, so the test polls until the
		// screen finishes.
		waitFor("the decoded code", new Condition() {
			public boolean holds() {
				return capture.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		returnResult(zigbee, capture);
		// The scanned "gw00a1b2" comes back as "GW00A1B2".
		assertEquals("GW00A1B2", text(zigbee, R.id.zigbee_sn_editText));

		click(zigbee, R.id.scan_imageView);
		CaptureActivity back = next(zigbee, CaptureActivity.class);
		back.onBackPressed();
		returnResult(zigbee, back);
		assertEquals("没有扫描出结果", ShadowToast.getTextOfLatestToast());
	}

	/** An NV21 preview frame showing the QR code of text: black modules on white. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 is a full luma plane then interleaved chroma at a quarter of it: 640×480 gives
		// 307200 luma bytes plus 153600 chroma, 460800 in all.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) 255);
		// Luma 255 is white and chroma 128 is neutral, so the frame is grey-scale white.
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		// Centres the 300×300 matrix: in 640×480, left = 170 and top = 90.
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					frame[(top + y) * width + left + x] = 0;
		return frame;
	}
}
