/*
 * Stores the group's client devices, but only when this device owns the group; otherwise
 * deviceList keeps its earlier value.
 */
package com.dalletor.wifip2plibrary;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

public class WifiP2pGamingGroupInfoListener implements WifiP2pManager.GroupInfoListener {
	
	public WifiP2pDevice[] deviceList;
	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		if (group.isGroupOwner()){
			deviceList = group.getClientList().toArray(new WifiP2pDevice[1]);
		}
	}

}
