/*
 * Receives the connection details that the broadcast receiver requests, stores them so
 * getIsGroupOwner can read the role, and marks the activity connected.
 */
package com.dalletor.wifip2plibrary;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public class WifiP2pGamingConnectionInfoListener implements WifiP2pManager.ConnectionInfoListener {
	public WifiP2pLibraryActivity mainActivity;
	public WifiP2pInfo info;
	public boolean canGetInfo = false;
	
	public WifiP2pGamingConnectionInfoListener(WifiP2pLibraryActivity activity){
		mainActivity = activity;
	}
	
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo inf) {
		// info stays null until this callback first runs, so the activity's getIsGroupOwner relies
		// on it having fired.
		info = inf;
		canGetInfo = true;
		
		if(info.groupFormed){
			Log.d("WiFiDirectActiviy","group formed");
		}
		
		// Set every time the callback fires, whether or not a group has formed.
		mainActivity.connected = true;
		
		// if device is group owner
		if(info.groupFormed && info.isGroupOwner){
			Log.d("WiFiDirectActiviy","is Group owner");
			
			// if not create socket before
			if(!mainActivity.createdSocket){							
				mainActivity.connected = true;				
			}
		}
		// if device is not group owner
        else if(info.groupFormed && !info.isGroupOwner){
        	Log.d("WiFiDirectActiviy","not Group owner");
        	if(!mainActivity.createdSocket){        		
        	}
        }
	}

}
