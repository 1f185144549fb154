/*
 * Checks NetworkStatus against Robolectric's connectivity and Wi-Fi managers. Each test first sets
 * the network state through the shadows, or for the hotspot state through a proxy of the Wi-Fi
 * service, and then builds a new NetworkStatus to read it. getIpPrefersAnAddressOf192 uses the
 * host machine's real interfaces, so it accepts a null address and checks only what any IP it
 * finds must satisfy.
 */
package com.welrotia.livecast.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.welrotia.livecast.ServerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {
	private final ServerApplication app = (ServerApplication) RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

	@Test
	public void answersFromTheWifiConnection() {
		setWifiConnected(true);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("HomeNet");
		shadowOf(wifiManager).setConnectionInfo(wifiInfo);
		// The test expects a signal level of 0.5 to give a Wi-Fi strength of 40.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);

		NetworkStatus networkStatus = new NetworkStatus(app);
		assertTrue(networkStatus.isConnectedToWifi());
		assertTrue(networkStatus.isConnected());
		assertTrue(networkStatus.isConnectedToInternet());
		// The SSID comes back with the quotation marks that WifiInfo keeps around it.
		assertEquals("\"HomeNet\"", networkStatus.nameOfConnectedWifi());
		assertEquals(40, NetworkStatus.getWifiStrength());
	}

	@Test
	public void withoutWifiOnlyAnEnabledHotspotCounts() {
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		setWifiConnected(false);
		WifiConfiguration hotspot = new WifiConfiguration();
		hotspot.SSID = "CameraSpot";
		wifiManager.setWifiApConfiguration(hotspot);

		// With no active network and Wi-Fi disconnected, a saved hotspot configuration alone does
		// not count as a connection.
		assertFalse(new NetworkStatus(app).isConnected());
		assertFalse(new NetworkStatus(app).isConnectedToInternet());
		// The hotspot state is set only after the negative checks, because the proxy stays on this
		// WifiManager for the rest of the test.
		setWifiApState(13);
		NetworkStatus networkStatus = new NetworkStatus(app);
		assertTrue(networkStatus.isConnected());
		assertFalse(networkStatus.isConnectedToWifi());
		assertEquals("CameraSpot", networkStatus.nameOfHotspot());
	}

	@Test
	public void getIpPrefersAnAddressOf192() throws Exception {
		NetworkStatus networkStatus = new NetworkStatus(app);
		String ip = networkStatus.getIP();
		assertEquals(ip, app.getIp());
		// hasLocalAdress must be true exactly when getIP found an address that starts with 192.
		assertEquals(ip != null && ip.startsWith("192"), networkStatus.hasLocalAdress());
		if (ip != null) {
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
			// Any address that is returned must belong to an interface that is up and is not
			// loopback.
			assertTrue(networkInterface.isUp() && !networkInterface.isLoopback());
		}
	}

	private void setWifiConnected(boolean connected) {
		// The detailed state is left null. Only the coarse CONNECTED or DISCONNECTED state is set
		// for the Wi-Fi network type.
		shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** WifiManager.getWifiApState asks the system's Wi-Fi service, which Robolectric's shadow does not answer for. */
	private void setWifiApState(final int state) {
		Class<?> service = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.net.wifi.IWifiManager");
		// Replaces WifiManager's private mService with a proxy of IWifiManager. The proxy answers
		// getWifiApEnabledState with the given state and returns null for every other call, so
		// only the hotspot query gets a real answer afterwards.
		ReflectionHelpers.setField(wifiManager, "mService", Proxy.newProxyInstance(service.getClassLoader(),
				new Class<?>[] { service }, (proxy, method, args) -> method.getName().equals("getWifiApEnabledState") ? state : null));
	}
}
