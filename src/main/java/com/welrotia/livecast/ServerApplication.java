/*
 * An Application subclass that opens one camera, shows its preview on a SurfaceView and serves the
 * preview to a single HTTP client as a stream of JPEG images. The camera, surface and context sit
 * in static fields so other classes reach them through static getters. initCame must run before
 * startStreming, which returns at once if no camera is open. While streming is true, the preview
 * callback stores each new frame in ImageYuvData. The Server thread accepts one connection on a
 * system-chosen port and keeps compressing the latest frame to JPEG and writing it until streming
 * is cleared. stopSteaming clears the flag and closes the listening socket.
 */
package com.welrotia.livecast;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.welrotia.livecast.network.NetworkStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerApplication extends Application {

	private static final String tag = "ServerApplication";
	private static Camera camera = null;
	private static Context context;
	private static SurfaceView surfaceView;
	/**
	 * Passed to Camera.open as the camera id.
	 */
	private static int selectedCamera = CameraInfo.CAMERA_FACING_BACK; //Change this to use the front camera
	private MainActivity mainActivity = null;

	/**
	 * Target preview area used by getOptimizedParameters, which only runs inside initCame.
	 * setMaxImageArea replaces it, but maxHeight and maxWidth keep their fixed values.
	 */
	private int maxImageArea = 1280 * 720; 
	private int maxHeight = 720; 
	private int maxWidth = 1280; 
	private boolean cameraIsStarted = false;
	private Server server = null;
	/**
	 * Volatile because the preview callback and the Server thread read it while UI calls change
	 * it.
	 */
	private volatile boolean streming = false;
	private WakeLock wakeLock;
	private String castDeviceName;
	private int port;
	private Socket connectionsocket;
	/**
	 * Volatile because the Server thread assigns it and stopSteaming closes it from another
	 * thread.
	 */
	private volatile ServerSocket serversocket;
	private static final int imageQuality = 50;
	/**
	 * Only the reference to the newest preview buffer is stored here; each frame replaces the
	 * previous one.
	 */
	private volatile byte[] ImageYuvData;
	/**
	 * Crop rectangle covering the full preview, used as-is by every JPEG compression.
	 */
	private Rect imageSize;

	@Override
    public void onCreate() {
		
		super.onCreate();
		// Kept static so the static showMesseg and getAppContext work without an instance.
		context = getApplicationContext();
		PreferenceManager.getDefaultSharedPreferences(this);
	    
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);  
	    // Only Server.run acquires and releases this lock, so the CPU stays awake just while a
	    // stream thread runs.
	    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakelockTag"); 
	}
	
	public static Context getAppContext() {
		return context;
	}
	
	@SuppressWarnings("deprecation")
	protected void initCame(SurfaceView sv, MainActivity ma) {
		
		if (ma != null)
			mainActivity = ma;
		
		// Any camera still held is released first, because a camera that stays open cannot be
		// opened again.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		
		if (sv != null)
			surfaceView = sv;
		
		try {
			camera = Camera.open(selectedCamera);
			if (camera == null) 
				showMesseg("Error opening camera (it can be busy)");
			
			cameraIsStarted = true;

			// --------------------------------
			// Set so we got max image size
			// --------------------------------
			Log.d(tag, "NU  ska vi sätt parameterar ------------------");
			// getOptimizedParameters reads from getCame(), so it must run after Camera.open.
			camera.setParameters(getOptimizedParameters());

		} catch (Exception e) {
			showMesseg("Error open camera: " + e.getMessage());
			Log.w(tag, e.getMessage());
			// If the camera opened but setting parameters failed, setup continues with its default
			// parameters.
			if (camera == null)
				return;
		}

		
		
		// ----------------------------------------
		// Restart the preview when the surface is created
		// ----------------------------------------
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
			
			// The surface can be destroyed and recreated; this reattaches and restarts the preview
			// unless closeCame has cleared cameraIsStarted.
			@Override
			public void surfaceCreated(SurfaceHolder surfaceHolder) {

				Log.d(tag, "Startar surfaceCreated surfaceHolder: " + surfaceHolder + 
						   " sv holder:"+ surfaceView.getHolder());  
				
				if (cameraIsStarted) {
					try {
						camera.setPreviewDisplay(surfaceHolder);
					} catch (IOException e) {
						Log.w("SeverApplication", e.getMessage());
					}
					camera.startPreview();
				}
				
			}
		});
		
		// Camera preview on older Android versions needs a push-buffer surface.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
		} catch (IOException e) {
			Log.w(tag, "setPreviewDisplay: "+e.getMessage());
			e.printStackTrace();
		}
		 
	    camera.startPreview();
	    // Read after the parameters are applied, so the crop matches the preview size that was
	    // actually chosen.
	    imageSize = new Rect(0, 0, getCame().getParameters().getPreviewSize().width, getCame().getParameters().getPreviewSize().height);
	    
	}
	
	/**
	 * Sets the first supported fps range, then shrinks the preview only if it exceeds 1280 wide or
	 * 720 high. For example, with sizes 640x480 (307200), 1280x720 (921600) and 1920x1080 and the
	 * default area 921600, sorting by area and taking the first size whose area is at least the
	 * target yields 1280x720. If no size is large enough, the preview size stays unchanged.
	 */
	private Parameters getOptimizedParameters() {

		Parameters parameters = getCame().getParameters();
	
		List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
		
		for (Integer integer : supportedPreviewFormats) {
			if (ImageFormat.JPEG == integer) 
				Log.d(tag, "supportedPreviewFormats : JPEG");	
		}
		
		List<int[]> supportedPreviewFpsRange = parameters.getSupportedPreviewFpsRange();
		for (int[] is : supportedPreviewFpsRange) {
			
			Log.d(tag, "supportedPreviewFpsRange: "+ is.toString());
		}
		
		parameters.setPreviewFpsRange(supportedPreviewFpsRange.get(0)[0], supportedPreviewFpsRange.get(0)[1]);
		
		Log.d(tag, "parameters.getPreviewSize().height: "+parameters.getPreviewSize().height 
				+" parameters.getPreviewSize().width: "+parameters.getPreviewSize().width);
				
		if (maxHeight < parameters.getPreviewSize().height || maxWidth < parameters.getPreviewSize().width) {
			List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
			Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {

				public int compare(Camera.Size a, Camera.Size b) {
					// Sorts sizes by ascending area, so the first match below is the smallest one
					// that reaches the target.
					return a.width*a.height-b.width*b.height;
				}
			});
			
			Log.d(tag, "supportedPreviewSizes storlek:"+supportedPreviewSizes.size());
			
			for (Camera.Size size : supportedPreviewSizes) {	
				
				Log.d("PreviewSize", "Test Width: "+size.width+"  Height: "+size.height);
				if (size.width * size.height >= maxImageArea) { // Use the smallest size that covers the target area

					Log.d("PreviewSize", "----- Width: "+size.width+"  Height: "+size.height);
					
					parameters.setPreviewSize(size.width, size.height);
					break;
					
				}
			}
		}
		else {
			Log.d(tag, "Vi sätter inte någon max storek, bilden är redan mmindre");
		}
			
		return parameters;
	}

	/**
	 * Returns whatever frame reference is current. The field is replaced without locking, so two
	 * calls can return different frames.
	 */
	private synchronized byte[] getImageYuvData() {
		return ImageYuvData;
	}
	
	public void closeCame() {
		
		// Cleared before release so that a later surfaceCreated callback skips the camera.
		cameraIsStarted = false; 
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}
	
	public static Camera getCame() {
		return camera;
	}
	
	public static SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public static void showMesseg(String message) {
		Toast.makeText(context ,message, Toast.LENGTH_SHORT).show();
	}
	
	public String getIp() {
		NetworkStatus networkStatus = new NetworkStatus(this);
		return networkStatus.getIP();
	}
	
	public boolean isStreming() {
		return streming;
	}

	public void setStreming(boolean streming) {
		this.streming = streming;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	 * The flag is set before the callback is installed, so frames are stored from the first
	 * callback on. A new Server thread starts only when server is null, which stopSteaming
	 * restores.
	 */
	public void startStreming() {
		
		if (camera == null)
			return;
		streming = true;
		camera.setPreviewCallback(new PreviewCallback() {
			
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				if (streming == true) {
					ImageYuvData = data;
				}
			}
		});
		
		if (server == null) {
			server = new Server();
			server.start();
		}

		NotificationHandler.getInstance(context).showNotification(getCastDeviceName());
	}

	
	/**
	 * Closing the server socket makes a pending accept throw, so a waiting Server goes straight to
	 * its cleanup. A Server already in its write loop stops after the frame it is currently
	 * sending.
	 */
	public void stopSteaming() {
		
		if (streming) {
			camera.setPreviewCallback(null);
			mainActivity.setLayoutStreming(false);
		}
		
		streming = false;
		// Dropping the reference lets the next startStreming create a new thread; the old thread
		// runs until its own loop ends.
		server = null;
		try {
			if (serversocket != null)
				serversocket.close(); // ends a Server still waiting in accept
		} catch (IOException e) {
			Log.d(tag, "Stop streaming: " + e.getMessage());
		}

		NotificationHandler.getInstance(context).removeNotification();
	}
	
	public String getCastDeviceName() {
		
		// Falls back to the cast_device string resource until a name has been set.
		return castDeviceName == null ? getString(R.string.cast_device) : castDeviceName;
	}
	public void setCastDeviceName(String castDeviceName) {
		this.castDeviceName = castDeviceName;
	}

	/**
	 * Each run serves exactly one client and then closes both sockets.
	 */
	class Server extends Thread {
		
		@Override
		public void run() {

			DataOutputStream output = null;
			
			// Released on the ServerSocket failure path and at the end of run; an interrupted
			// sleep continues normally.
			wakeLock.acquire();
		
			try {
				// Port 0 lets the system pick a free port, which is stored before the activity is
				// told to send the URL.
				serversocket = new ServerSocket(0);
				Thread.sleep(300);
				
			} catch (IOException e) {
				Log.w(tag, "Server error: " + e.getMessage());
				e.printStackTrace();
				wakeLock.release();
				return;
			} catch (InterruptedException e) {
				Log.w(tag, "Server error: " + e.getMessage());
				e.printStackTrace();
			}

			setPort(serversocket.getLocalPort());
			// mainActivity is only set by initCame, so that call must have come first.
			mainActivity.setLayoutStreming(true);
			mainActivity.sendUrl();
			
			try {
				Log.i("Server", "Server idle.....");
				connectionsocket = serversocket.accept();
				output = new DataOutputStream(connectionsocket.getOutputStream());

			} catch (IOException e) {
				Log.d("Server", e.getMessage());
			}
			
			  // If accept failed, for example because stopSteaming closed the socket, nothing is
			  // written and cleanup follows.
			  if (output != null)
			  try {

					// The headers turn off caching and declare a multipart/x-mixed-replace body,
					// so the client shows each JPEG part in place of the previous one.
					String response = "HTTP/1.0 200 OK\r\nServer: LiveCast \r\nConnection: close\r\nMax-Age: 0\r\nExpires: 0\r\nCache-Control: no-cache, private\r\nPragma: no-cache\r\nContent-Type: multipart/x-mixed-replace; boundary=--BoundaryString\r\n\r\n";
					output.write(response.getBytes());

					final  byte[] imageStart = "--BoundaryString\r\nContent-type: image/jpeg\r\n\r\n".getBytes();
					final  byte[] imageEnd = "\r\n\r\n".getBytes();

					// Runs at least once and has no pacing; it sends the latest frame as fast as
					// writes complete, and it ends when streming is false or a write fails after
					// the client disconnects.
					do {
						output.write(imageStart);
						output.write(getJpegData());
						output.write(imageEnd);
						output.flush();

					} while (streming);
					
				} catch (IOException e) {
					Log.w(tag, e.getMessage());
				}
			  
			  if (connectionsocket != null) {
					try {
						connectionsocket.close();
						
					} catch (IOException e) {
						Log.w(tag, "Stop streaming: "+e.getMessage());
						e.printStackTrace();
					}
			  } 
			  
			  if (serversocket != null) {
				    try {
						serversocket.close();
					} catch (IOException e) {
						Log.d(tag, e.getMessage());
						e.printStackTrace();
					}
			  }
			  
			  wakeLock.release();
		}
		
	    /**
	     * Returns an empty array until the first frame arrives. The frame is decoded using the
	     * camera's current preview format and size at quality 50, so the camera must still be
	     * open.
	     */
	    private byte[] getJpegData() {
	    	
	    	ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
	    	
	    	if (getImageYuvData() != null) {
		        YuvImage yuv = new YuvImage(getImageYuvData(), ServerApplication.getCame().getParameters().getPreviewFormat(), 
		        							getCame().getParameters().getPreviewSize().width, getCame().getParameters().getPreviewSize().height, null);
			
		        yuv.compressToJpeg(imageSize, imageQuality, outByteStream);
	    	}
	        
	        return outByteStream.toByteArray();
	    }
	}

	/**
	 * Takes effect only at the next initCame, which is where the preview size is chosen.
	 */
	public void setMaxImageArea(int resolutionToInt) {
		maxImageArea = resolutionToInt;
	}
}
