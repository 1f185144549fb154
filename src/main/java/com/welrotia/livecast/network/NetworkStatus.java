package com.welrotia.livecast.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.welrotia.livecast.ServerApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Instance methods report the state captured by the constructor, while getWifiStrength reads fresh
 * data through the application context.
 */
public class NetworkStatus {	
	private NetworkInfo activeNetwork = null;	
	private NetworkInfo wifiNetworkInfo = null;
	private WifiInfo wifiInfo = null;
	
	private ConnectivityManager connectivityManager = null;
	
	private boolean LocalAddressAvailable = false;
	private WifiManager wifiManager;
	
	
	/**
	 * Network state is read once here and never refreshed, so create a new instance to see later
	 * changes.
	 */
	public NetworkStatus(Context context) {        		
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = connectivityManager.getActiveNetworkInfo();  
        wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        
        wifiInfo = wifiManager.getConnectionInfo();
	}
	
	/**
	 * Check if the device is connected to a working Wi-Fi network
	 * @return boolean true if connected to working Wi-Fi
	 */
	public boolean isConnectedToWifi() {
		return wifiNetworkInfo.isConnected();
	}

	/**
	 * 
	 * @return true if connection to Wi-Fi or the device's Wi-Fi hotspot is enabled
	 */
	public boolean isConnected() {
		boolean isConnected = false;
		
		// if device is connected to any Wi-Fi network, notify that Wi-Fi is connected
		if(wifiNetworkInfo.isConnected()) {
			isConnected = wifiNetworkInfo.isConnected();
		}
		// if device doesn't have connection to a Wi-Fi router locally available then check
		// if Wi-Fi hotspot is turned on then notify that local Wi-Fi connection is enabled
		else {				
			Method method = null;
			try {
				// getWifiApState is not public API, so it is looked up by reflection. If the
				// lookup or the call throws, the result stays false.
				method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
				method.setAccessible(true);
				//13 = WIFI_AP_STATE_ENABLED
				if((Integer) method.invoke(wifiManager) == 13) {
					isConnected = true;
				}		
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}				
		}
		
		return isConnected;
	}
    
    /**
     * Becomes true only after getIP has found an address starting with 192, and is never reset, so
     * call getIP first.
     */
    public boolean hasLocalAdress() {
    	return LocalAddressAvailable;
    }
    
    public boolean isConnectedToInternet() {        
        boolean isConnected = false;
        
        // Any active network counts, whatever its type; no reachability check is made.
        if (activeNetwork == null) {
            Log.d("NetworkStatus","Network is null");
        }
        else {        	
        	Log.d("NetworkStatus",
    				"Network is type: " + activeNetwork.getType() + " : " 
    				+ activeNetwork.getSubtypeName());
        	
        	isConnected = true;
        } 
			
        return isConnected;
	}
	

	/**
	 * get SSID (Service set identifier) name of connected wifi
	 * @return SSID name 
	 */
	public String nameOfConnectedWifi() {				
		return wifiInfo.getSSID();
	}
	
	

	/**
     * Get SSID-network name of Android hotspot
     * @return SSID network name of the hotspot
     */
    public String nameOfHotspot() {	
    	
    	// Returns null when getWifiApConfiguration is not declared or its call throws.
    	Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
		for (Method method : wmMethods){
			if (method.getName().equals("getWifiApConfiguration")) {
				try {
					final WifiConfiguration config = (WifiConfiguration)method.invoke(wifiManager);  
	    			Log.d("WifiManager", "SSID: " + config.SSID);
	    			Log.d("WifiManager", "Hotspot config.status: " + config.status);
	    		    Log.d("WifiManager", "config.toString(): " + config.toString());
	    		    return config.SSID;
				} catch (IllegalAccessException e) {
					Log.wtf("WifiManager", "Error: " + e.getMessage());
				} catch (IllegalArgumentException e) {
					Log.wtf("WifiManager", "Error: " + e.getMessage());
				} catch (InvocationTargetException e) {
					Log.wtf("WifiManager", "Error: " + e.getMessage());
				}	    		    
			}
		}
		return null;
    }

    /**
     * getIP, get IP-address
     * Prefers a local address starting with 192, otherwise the last address found.
     * @return IP-address
     */
    public String getIP() {    	
    	ArrayList<InetAddress> ipAddresses = null;
    	String ipAddress = null;
    	try {
			 ipAddresses = getIPAddress();
		} catch (SocketException e) {
			Log.wtf("MainActivity", "Can't get ip-adresses", e);
			return null;
		}
    	
    	for (InetAddress ia : ipAddresses) {
    		ipAddress = ia.getHostAddress();
    		// To filt a local IP-address 192.*.*.*
			if (ia.getHostAddress().startsWith("192")) {
				LocalAddressAvailable = true;
				ipAddress = ia.getHostAddress();
				break;
			}
		}
    	return ipAddress;
    }
    
    /**
     * getWifiStrength, get Signal level of Wi-Fi
     * @return WiFi signal strength (int) 0-90 in steps of 10
     */
    public static int getWifiStrength() {
    	int strength = 0;
    	    	
    	try {
    	    WifiManager wifiManager = (WifiManager) ServerApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
    	    // Levels run 0 to 9, so level 7 becomes 70 and the top is 90. Any exception leaves the
    	    // result at 0.
    	    int signalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 10);
			strength = (int)(((double)signalLevel / 10) * 100);
    	}
    	catch (Exception e){}

    	return strength;
    }
    
    /**
     * getIPAddress
     * @return ArrayList<InetAddress>
     * @throws SocketException
     */
  	private ArrayList<InetAddress> getIPAddress() throws SocketException {
  		ArrayList<InetAddress> ipAddresses = new ArrayList<InetAddress>();
  		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
  			NetworkInterface ni = en.nextElement();
  			// Loopback and down interfaces are skipped. IPv4 and IPv6 addresses alike are
  			// collected, in enumeration order.
  			if(!ni.isLoopback() && ni.isUp()) {
  				for (Enumeration<InetAddress> nip = ni.getInetAddresses(); nip.hasMoreElements();) {
  					InetAddress ip = nip.nextElement();
  					Log.d("IPs: ", ip.toString());
  					ipAddresses.add(ip);  				
  				}
  			}
  		}
  		return ipAddresses;
  	}
    
    
}
