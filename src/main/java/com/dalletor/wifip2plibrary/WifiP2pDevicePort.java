/*
 * Pairs a discovered Wi-Fi P2P device with the devicename taken from its service record.
 */
package com.dalletor.wifip2plibrary;

import android.net.wifi.p2p.WifiP2pDevice;

public class WifiP2pDevicePort {
	public WifiP2pDevice device;
	public String host;
	public WifiP2pDevicePort(WifiP2pDevice d,String h){
		device = d;
		host = h;
	}
	public WifiP2pDevicePort(WifiP2pDevice d){
		device = d;
		
	}
}
