/*
 * Handles Wi-Fi P2P system broadcasts for the activity. A peers-changed broadcast triggers a peer
 * request, which is answered in onPeersAvailable. A connection-changed broadcast that reports a
 * connected network marks the activity connected, keeps the P2P info, and requests connection
 * details, which go to the activity's connectionInfoListener. State and this-device broadcasts are
 * received but not acted on. The activity registers this receiver with its own intent filter
 * through registerWifiP2pReceiver.
 */
package com.dalletor.wifip2plibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public class WifiP2pGamingBroadcastReceiver extends BroadcastReceiver  implements WifiP2pManager.PeerListListener{

    public WifiP2pManager manager;
    public WifiP2pManager.Channel channel;
    public WifiP2pLibraryActivity mainActivity;    
    /**
     * Set from the connection-changed broadcast. The client thread reads its groupOwnerAddress as
     * the starting target address.
     */
    public WifiP2pInfo wifiInfo;
    
    public WifiP2pGamingBroadcastReceiver(WifiP2pLibraryActivity activity,
    									  WifiP2pManager manager,
                                          WifiP2pManager.Channel channel) {
        super();
        mainActivity = activity;
        this.manager = manager;
        this.channel = channel;
        
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        	
        }
        
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
        	// Peers arrive asynchronously in onPeersAvailable, because this receiver is passed as
        	// the listener.
        	manager.requestPeers(channel, this);
        }
        
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
        	Log.d("WiFiDirectActiviy","networkInfo.isConnected()");
        	NetworkInfo networkInfo = intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_NETWORK_INFO);
             
            // Only the connected case is handled here; a disconnect leaves mainActivity.connected
            // unchanged.
            if (networkInfo.isConnected()) {
            	mainActivity.connected = true;
            	
            	this.wifiInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);                 	  
                
            	manager.requestConnectionInfo(channel, mainActivity.connectionInfoListener);
            	
            }
        }
        
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        	
            
        }
    }
    
    
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
    	Log.d("WiFiDirectBroadcastReceiver"," run onPeersAvailable()");
        // Logs only when at least one peer is present. The list itself is not stored anywhere.
        if (!peers.getDeviceList().isEmpty()) {
            Log.d("WiFiDirectBroadcastReceiver"," onPeersAvailable():devicelist size>0");
        }
    }
}
