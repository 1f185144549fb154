/*
 * Drives MainActivity end to end under Robolectric: camera preview setup and release, a camera
 * that fails to open, the choice of preview size, the no-network dialog, and casting through the
 * cast button. castToStandInDevice is the shared setup. It opens the activity, picks the first
 * route in the button's chooser and waits until StandInCastDevice logs the play URL. The stream
 * tests then read the multipart JPEG stream from the app's port over a local socket. The activity
 * and app fields are set anew by each test that uses them.
 */
package com.welrotia.livecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import castdevice.StandInCastDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * This separator comes before each JPEG part of the stream. readUntil stops on it, and
	 * brightness cuts it off the end of each part it reads.
	 */
	private static final String BOUNDARY = "--BoundaryString\r\nContent-type: image/jpeg\r\n\r\n";
	private MainActivity activity;
	private ServerApplication app;

	@Test
	public void startsWithCameraPreviewAndReleasesItWhenGone() {
		// setup() takes the activity through create, start and resume, so the camera preview is
		// already running when the assertions start.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Camera camera = ServerApplication.getCame();
		ShadowCamera shadowCamera = shadowOf(camera);
		assertTrue(shadowCamera.isPreviewing());
		SurfaceView surfaceView = (SurfaceView) controller.get().findViewById(R.id.surface_view);
		assertEquals(surfaceView.getHolder(), shadowCamera.getPreviewDisplay());
		int[] fps = new int[2];
		camera.getParameters().getPreviewFpsRange(fps);
		// The preview fps range is expected to be the first range the camera reports as supported.
		assertArrayEquals(camera.getParameters().getSupportedPreviewFpsRange().get(0), fps);

		// Nothing is streaming, so destroying the activity must release the camera and clear the
		// static camera reference.
		controller.destroy();
		assertTrue(shadowCamera.isReleased());
		assertNull(ServerApplication.getCame());
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraIsReportedAndNothingStreams() {
		activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error open camera"));
		activity.findViewById(R.id.cast_button).performClick();
		// Item 0 is the StandInCastDevice route, the only route that offers remote playback.
		// Choosing it must still not stream, because the camera never opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(((ServerApplication) activity.getApplication()).isStreming());
	}

	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	public void previewOverHdTakesSmallestSupportedSizeCoveringMaxImageArea() {
		activity = Robolectric.setupActivity(MainActivity.class);
		app = (ServerApplication) activity.getApplication();
		Camera.Parameters parameters = ServerApplication.getCame().getParameters();
		ShadowCamera.ShadowParameters shadowParameters = Shadow.extract(parameters);
		// 1920x1080 is 2,073,600 pixels and 1024x768 is 786,432 pixels. With a maximum of 700,000,
		// the test expects 1024x768, because it covers the area with less to spare, even though
		// the current size is 1920x1080.
		shadowParameters.addSupportedPreviewSize(1920, 1080);
		shadowParameters.addSupportedPreviewSize(1024, 768);
		parameters.setPreviewSize(1920, 1080);

		app.setMaxImageArea(1000 * 700);
		// Runs the camera setup again without a surface or activity, so that the size choice uses
		// the new maximum.
		app.initCame(null, null);
		Camera.Size size = ServerApplication.getCame().getParameters().getPreviewSize();
		assertEquals(Arrays.asList(1024, 768), Arrays.asList(size.width, size.height));
		parameters.setPreviewSize(640, 480);
	}

	@Test
	public void withoutNetworkTheDialogOpensWifiSettingsOrExits() {
		ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks Wi-Fi as disconnected before the activity starts, so that onCreate opens the
		// network error dialog.
		shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		activity = Robolectric.setupActivity(MainActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.network_error), shadowOf(dialog).getTitle());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog's actions are only checked after the main looper has run the tasks that were
		// posted to it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void choosingTheCastDeviceStreamsToIt() {
		castToStandInDevice();
		String streamingTo = activity.getString(R.string.streaming_to, StandInCastDevice.NAME);
		TextView streaming = (TextView) activity.findViewById(R.id.streaming);
		assertEquals(View.VISIBLE, streaming.getVisibility());
		assertEquals(streamingTo, streaming.getText().toString());
		assertEquals(streamingTo, shadowOf(notificationManager()).getAllNotifications().get(0)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// StandInCastDevice logs "Play <uri>" under its name as tag, so the message ends with a
		// colon and the app's port.
		assertTrue(playedUrls().get(0).msg.endsWith(":" + app.getPort()));
	}

	@Test
	public void streamServesEachPreviewFrameAsJpeg() throws Exception {
		castToStandInDevice();
		ShadowCamera camera = shadowOf(ServerApplication.getCame());
		// A uniform grey frame is given before any client connects. The first whole part after the
		// first separator must already carry it.
		camera.invokePreviewCallback(frame(60));
		try (Socket client = new Socket("127.0.0.1", app.getPort())) {
			InputStream in = new BufferedInputStream(client.getInputStream());
			String header = readUntil(in, "\r\n\r\n");
			assertTrue(header.contains("Content-Type: multipart/x-mixed-replace; boundary=--BoundaryString"));
			readUntil(in, BOUNDARY);
			// With neutral chroma, a luma of 60 gives R, G and B all equal to 60. The tolerance of
			// 8 allows for JPEG loss.
			assertEquals(60, brightness(readUntil(in, BOUNDARY)), 8);

			camera.invokePreviewCallback(frame(200));
			int part = brightness(readUntil(in, BOUNDARY));
			// The server may send the older frame again before the new one arrives, so parts are
			// read until one is bright enough, with at most 100,000 tries.
			for (int i = 0; i < 100000 && part < 190; i++)
				part = brightness(readUntil(in, BOUNDARY));
			assertEquals(200, part, 8);
		}
	}

	@Test
	public void disconnectingFromTheButtonsDialogStopsTheStream() throws Exception {
		castToStandInDevice();
		try (Socket client = new Socket("127.0.0.1", app.getPort())) {
			activity.findViewById(R.id.cast_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog controller = (AlertDialog) ShadowDialog.getLatestDialog();
			// The dialog factory set by MainActivity titles the controller dialog with the app
			// name, " - " and the is_started string.
			assertEquals(activity.getString(R.string.app_name) + " - " + activity.getString(R.string.is_started),
					((TextView) controller.findViewById(R.id.title)).getText().toString());

			controller.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, activity.findViewById(R.id.streaming).getVisibility());
			assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
			// Reading until end of stream shows that the server closed the connection. The timeout
			// turns a stream that never ends into a SocketTimeoutException instead of a hung test.
			client.setSoTimeout(10000);
			while (client.getInputStream().read(new byte[65536]) != -1);
		}
	}

	@Test
	public void disconnectingBeforeAnyClientEndsTheServer() throws Exception {
		castToStandInDevice();
		activity.findViewById(R.id.cast_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		for (int i = 0; i < 200 && wakeLock.isHeld(); i++)
			Thread.sleep(50);
		assertFalse(wakeLock.isHeld());
	}

	private void castToStandInDevice() {
		activity = Robolectric.setupActivity(MainActivity.class);
		app = (ServerApplication) activity.getApplication();
		activity.findViewById(R.id.cast_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// sendUrl posts to the main looper, so each round runs that looper and then waits 50 ms,
		// for up to 10 s. If no URL arrives in that time, the method returns quietly and the
		// caller's assertions fail.
		for (int i = 0; i < 200 && playedUrls().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Thread.sleep throws a checked exception, so it is rethrown as an AssertionError
				// and fails the test.
				throw new AssertionError(e);
			}
		}
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<ShadowLog.LogItem> playedUrls() {
		return ShadowLog.getLogsForTag(StandInCastDevice.NAME);
	}

	/** An NV21 frame of the camera's preview size, all of one grey. */
	private static byte[] frame(int luma) {
		Camera.Size size = ServerApplication.getCame().getParameters().getPreviewSize();
		// NV21 stores a full-size luma plane and then interleaved chroma at quarter resolution. At
		// 640x480 that is 307,200 luma bytes plus 153,600 chroma bytes, 460,800 in all.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) luma);
		// A chroma value of 128 is neutral, so every pixel decodes to the same grey as its luma.
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		return frame;
	}

	/** Reads bytes, one char each, until they end with end. */
	private static String readUntil(InputStream in, String end) throws IOException {
		StringBuilder read = new StringBuilder();
		// Only the tail of the buffer is searched, from length minus end.length(). Each byte 0 to
		// 255 becomes the char with the same code, and brightness turns the chars back into bytes
		// with ISO-8859-1. If the stream ends first, EOFException is thrown.
		while (read.indexOf(end, read.length() - end.length()) < 0) {
			int next = in.read();
			if (next < 0)
				throw new EOFException();
			read.append((char) next);
		}
		return read.toString();
	}

	private static int brightness(String part) throws Exception {
		byte[] jpeg = part.substring(0, part.length() - BOUNDARY.length()).getBytes("ISO-8859-1");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		// Only the blue channel of the centre pixel is returned. For a grey frame, all three
		// channels are equal.
		return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xff;
	}
}
