/*
 * Runs a preview-and-decode loop. The camera hands over one frame through a one-shot callback, a
 * new thread tries a QR decode, and the main-thread handler either returns the text or re-arms the
 * one-shot callback for the next frame. hasSurface links the surface callbacks to onResume, so the
 * camera opens only once a surface exists. onPause releases the camera and nulls the field, which
 * the handler checks before re-arming.
 */
package com.velvetor;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code: camera preview frames are decoded one at a time on a worker thread until one
 * holds a code, whose text is returned as "scan_result" with RESULT_OK. Back returns
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final int DECODED = 1;
	private static final int NOT_FOUND = 2;
	private Camera camera;
	private boolean hasSurface;

	/**
	 * Built while the activity is constructed on the main thread, so decode threads post their
	 * outcome here and the camera is touched only from that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DECODED:
				Intent intent = new Intent();
				intent.putExtra("scan_result", (String) msg.obj);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case NOT_FOUND:
				// The camera is null after onPause, so a decode that fails late does not re-arm a
				// released camera.
				if (camera != null)
					camera.setOneShotPreviewCallback(CaptureActivity.this);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// A surface that survived the pause lets the camera open now; otherwise surfaceCreated
		// opens it once the holder is ready.
		if (hasSurface)
			openCamera(holder);
		else
			holder.addCallback(this);
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no further frame is handed
			// to this activity.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			// Any failure here ends the activity with a toast; Camera.open returns null where no
			// back-facing camera exists, so the next call throws and lands in the catch.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that the next onResume waits for surfaceCreated again instead of opening at
		// once.
		hasSurface = false;
	}

	/** Decodes the frame's luminance (the Y plane of the NV21 preview) on a worker thread. */
	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// Only one frame is in flight at a time, because the one-shot callback is re-armed only
		// after NOT_FOUND.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The crop is the whole frame, unmirrored, and only the first width*height bytes
				// (the Y plane) are read; for example, 640x480 reads 307200 bytes.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
						size.width, size.height, false);
				try {
					Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
					handler.obtainMessage(DECODED, result.getText()).sendToTarget();
				} catch (ReaderException e) {
					handler.sendEmptyMessage(NOT_FOUND);
				}
			}
		}).start();
	}
}
