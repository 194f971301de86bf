/*
 * Wraps Android's Wi-Fi P2P manager for a host activity behind plain string and int calls. Each
 * device advertises a DNS-SD TXT record held in record. registerService publishes that record and
 * installs a listener that keeps only peers whose buddyname matches this one, filling deviceInfo
 * and discoveredDevice; discoverService resets both lists before a new search. connectToPeer joins
 * a chosen device, after which the receiver and connection-info listener set connected and the
 * role. startServerClient then starts the server thread on the group owner or the client thread
 * otherwise. sendMessage, getMessage and closeSocket route to the right thread by the same flag.
 */
package com.dalletor.wifip2plibrary;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WifiP2pLibraryActivity {
	// basic object
	public WifiManager wifimanager;
    public WifiP2pManager manager;
    public WifiP2pManager.Channel channel;
    public WifiP2pServiceRequest serviceRequest;
    public WifiP2pConfig config;
    public Activity currentActivity;
    public String selfDeviceName = "";
    
    private String buddyName = "Monshaker";
    /**
     * The server thread binds to this port and the client thread dials it, so both devices must
     * hold the same value after generatePort or the port constructor.
     */
    public int server_port = 5120;
    /**
     * Address the client side connects to: the group owner's on a phone. Runs here set 127.0.0.1.
     */
    public String groupOwnerIp = "192.168.49.1";

    // intermediate state
    public boolean isSearching = false;
    /**
     * Set true by the broadcast receiver and the connection-info listener, and false only by
     * cancelWifiP2pConnection. The client thread does nothing unless this is true when its run
     * starts.
     */
    public boolean connected = false;
    
    
	/**
	 * Holds matched peers from the TXT listener, each tagged with its advertised devicename.
	 * connectToPeer looks devices up here, either by name or by index.
	 */
	public ArrayList<WifiP2pDevicePort> discoveredDevice = new ArrayList<WifiP2pDevicePort>();	
	
	//middle object
	public boolean createdSocket = false;
	public Random r = new Random();
	public int selection = -1;
	public String connectedHostName = "";
	public String connectedAddress;
	public int connectedSocket = 0;	
	
	/**
	 * Maps each peer's device address to its buddyname. It is filled for every peer that
	 * advertises a buddyname, whether or not that name matches.
	 */
	final HashMap<String, String> buddies = new HashMap<String, String>();
	
	//broadcaster and reveiver
		public WifiP2pGamingBroadcastReceiver receiver;
	    private final IntentFilter intentFilter = new IntentFilter();
	
	//listener
	public WifiP2pGamingConnectionInfoListener connectionInfoListener;
	
	//dataTransferThrread
	public ServerDataTransferThread sdtt;
	public ClientDataTransferThread cdtt;
	/**
	 * The TXT record that registerService advertises. Keys added with putRecord are also appended
	 * to keyString, so matched peers' values are read back in that same order.
	 */
	Map<String, String> record = new HashMap<String, String>();

	List<String> keyString = new ArrayList<String>();
	
	public ArrayAdapter<String> adapter;
	public ArrayList<String> discoveredDeviceName = new ArrayList<String>();

	
	/**
	 * record captures buddyName now; setAppName before registerService changes both the value
	 * advertised and which peers match.
	 */
	public WifiP2pLibraryActivity(Activity activity, String selfdevicename) {
		Log.d("Unity", "call ----- constructor():"+selfdevicename);
		currentActivity = activity;
		selfDeviceName = selfdevicename;
		record.put("buddyname", buddyName);
		record.put("devicename", selfdevicename);
		
		manager = (WifiP2pManager)activity.getSystemService(Context.WIFI_P2P_SERVICE);
		// The channel delivers callbacks on the activity's main looper, so the listener methods
		// here run on that thread.
		channel = manager.initialize(activity, activity.getMainLooper(), null);
		config = new WifiP2pConfig();

		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
	
		receiver = new WifiP2pGamingBroadcastReceiver(this, manager, channel);
		connectionInfoListener = new WifiP2pGamingConnectionInfoListener(this);
		
	}
	
	/**
	 * This constructor leaves record without buddyname and devicename unless putRecord or
	 * setAppName adds them.
	 */
	public WifiP2pLibraryActivity(Activity activity, String selfdevicename,int port) {
		currentActivity = activity;
		
		selfDeviceName = selfdevicename;
		server_port = port;

		
		manager = (WifiP2pManager)activity.getSystemService(Context.WIFI_P2P_SERVICE);
		channel = manager.initialize(activity, activity.getMainLooper(), null);
		config = new WifiP2pConfig();

		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
	
		receiver = new WifiP2pGamingBroadcastReceiver(this, manager, channel);
		connectionInfoListener = new WifiP2pGamingConnectionInfoListener(this);
		
	}
	
	public void registerWifiP2pReceiver(){
		Log.d("Unity", "call ----- registerWifiP2pReceiver()");
		// Must be paired with unregisterWifiP2pReceiver; the receiver gets broadcasts only while
		// it is registered.
		currentActivity.registerReceiver(receiver, intentFilter);
	}
	public void unregisterWifiP2pReceiver(){
		currentActivity.unregisterReceiver(receiver);
	}
	
	public void cancelWifiP2pConnection(){
		manager.removeGroup(channel, new WifiP2pManager.ActionListener() {								        				    
			@Override
			public void onSuccess() {
				
			}											
			@Override
			public void onFailure(int reasonCode){
				
		    }
		});
        
		
		manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
		
			@Override
			public void onSuccess() {
				Log.d("cancelWifiP2pConnection","cancel connection success");
			}
		
			@Override
			public void onFailure(int reason) {
				Log.d("cancelWifiP2pConnection","cancel connection fail");
			}
		});
    	// Cleared immediately, without waiting for either asynchronous call to report back.
    	connected = false;
	}
	
	/**
	 * A failed close on the server side (or streams not yet open) skips its remaining closes, but
	 * the client side is still attempted.
	 */
	public void closeSocket(){
		// Unlike closeSocket(boolean), this keeps the sdtt and cdtt references and tries both
		// sides in one call.
		if(sdtt != null){
			try {
				sdtt.connected = false;
				sdtt.serverSocket.close();
				sdtt.is.close();
				sdtt.os.close();				
				sdtt.socket.close();
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		if(cdtt != null){
			try {
				cdtt.connected = false;
				createdSocket = false;
				cdtt.is.close();
				cdtt.os.close();
				cdtt.socket.close();
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
	}
	
	public void removeGroup(){
		manager.removeGroup(channel, new WifiP2pManager.ActionListener() {								        				    
			@Override
			public void onSuccess() {
				
			}											
			@Override
			public void onFailure(int reasonCode){
				
		    }
		});
	}
	
	public void discoverWifiP2pPeers(){
		 manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
		        @Override
		        public void onSuccess() {			           
		        	Log.d("discover Wifi P2p Peers","discover wifi p2p peers success");
		        }
			    @Override
			    public void onFailure(int reasonCode) {			         
			    	Log.d("discover Wifi P2p Peers","discover wifi p2p peers fail");
			   }
		 });
	}
	
	public void generatePort(){
		// nextInt(5000) yields 0 to 4999, so the port falls between 1000 and 5999. For example, a
		// draw of 4120 gives port 5120.
		server_port = 1000+ r.nextInt(5000);
		Log.d("generate port","port:"+server_port);
	}
	
	public void putRecord(String key,String data){
		record.put(key, data);
		// Putting the same key twice overwrites its value but lists the key twice, so the value
		// then appears twice in each matched peer's deviceInfo entry.
		keyString.add(key);
	}
	
	public void putRecord(String key,int data){
		record.put(key, String.valueOf(data));
		keyString.add(key);
	}
	
	public void setAppName(String appName){
		buddyName = appName;
		record.put("buddyname", appName);
	}
	
	public void registerService(){
		
		// The instance name and service type are fixed, so every device using this class
		// advertises the same service and is told apart only by its TXT record.
		WifiP2pDnsSdServiceInfo serviceInfo =
                WifiP2pDnsSdServiceInfo.newInstance("_test", "_presence._tcp", record);
		
		
        manager.addLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int error) {
            }
        });
        
        
        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener(){
            /* Callback includes:
             * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
             * record: TXT record dta as a map of key/value pairs.
             * device: The device running the advertised service.
             */
        	
           
			@Override
			public void onDnsSdTxtRecordAvailable(
					String fullDomain, Map<String, String> record,
					WifiP2pDevice device) {
				// A peer matches only when its buddyname equals this device's buddyName exactly;
				// compareTo is case-sensitive.
				if(record.get("buddyname")!=null){
					if(buddyName!=null){
						if(record.get("buddyname").compareTo(buddyName)== 0){
							
							String tempString = "";
							// Each entry is the devicename followed by the putRecord values in
							// keyString order, each ending in a slash. For example, devicename A
							// with level=3 and score=7 gives A/3/7/. A key the peer lacks adds the
							// text null.
							tempString += record.get("devicename")+"/";
							
							for(int i =0;i<keyString.size();i++){
								tempString += record.get(keyString.get(i))+"/";
							}
							
							Log.d("Unity","deviceInfo -- add:"+record.get("devicename"));
							deviceInfo.add(tempString);
							
							Log.d("Unity","deviceInfo -- length:"+deviceInfo.size());
				            String tempDeviceName = record.get("devicename");
					    	if(tempDeviceName != null){
					    		// A peer with no devicename is still listed in deviceInfo but not
					    		// in discoveredDevice. The two lists can then differ, so an index
					    		// into one may not match the other.
					    		discoveredDevice.add(new WifiP2pDevicePort(device,tempDeviceName));					    		
					    	}
					    	
					    	
				        }
						// Runs for every peer that advertises a buddyname, matching or not.
						buddies.put(device.deviceAddress, record.get("buddyname"));	
					}
				}
			}	    		
            
        };
		
        
        WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener(){
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                                WifiP2pDevice device) {
            }
       };
        
        // The listeners are installed on each call. The TXT listener fires during discoverService
        // once the service request has been added.
        manager.setDnsSdResponseListeners(channel, servListener, txtListener);
        
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        
        manager.addServiceRequest(channel,serviceRequest,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    	Log.d("addServiceRequest","addServiceRequest success");
                    }
                    @Override
                    public void onFailure(int reason) {
                    	Log.d("addServiceRequest","addServiceRequest failure");
                    }
         });
        
        
        
		
	}
	
	public String getDeviceInfo(int i){
		return deviceInfo.get(i);
	}
	public int getDeviceInfoLength(){
		return deviceInfo.size();
	}
	
	
	public void stopPeerDiscovery(){
    	manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener(){

			@Override
			public void onSuccess() {
				Log.d("stopPeerDiscovery","stopPeerDiscovery success");
			}

			@Override
			public void onFailure(int reason) {
				Log.d("stopPeerDiscovery","stopPeerDiscovery fail");
			}
					        	
    	});
    }
	List<String> deviceInfo = new ArrayList<String>();
	
	public void discoverService(){
        
        // Fresh lists are made so that results from an earlier search are dropped before new TXT
        // callbacks append to them.
        if(discoveredDevice.size()>0){
        	discoveredDevice = new ArrayList<WifiP2pDevicePort>();
    	}
        
        if(deviceInfo.size()>0){
        	deviceInfo = new ArrayList<String>();
    	}

        manager.discoverServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }
                @Override
                public void onFailure(int code) {
                }
            
         });
		
	}
	
	public void connectToPeer(String targetDeviceName){
	    Log.d("WiFiDirectActivity","connectToPeer");
		WifiP2pDevice connectDevice = new WifiP2pDevice();
	    // When several entries match, the last one wins. With no match, connectDevice stays the
	    // newly built WifiP2pDevice.
	    for(int i=0;i<discoveredDevice.size();i++){	    	
	    	if(discoveredDevice.get(i).host.compareTo(targetDeviceName)==0){
	    		connectDevice = discoveredDevice.get(i).device;
	    	}
	    }
	    
	    config.deviceAddress = connectDevice.deviceAddress;	    
	    // Maximum intent asks the framework to make this device the group owner, but the actual
	    // role still comes from the connection info.
	    config.groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MAX; // device will be Group Owner
        config.wps.setup = WpsInfo.PBC;
        
       manager.connect(channel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onFailure(int code) {
                    }
       });
		
	}

	
	
	public void connectToPeer(int index){
	    Log.d("WiFiDirectActivity","connectToPeer");
	    // index must be within discoveredDevice.
	    WifiP2pDevice connectDevice = discoveredDevice.get(index).device;	    
	    
	    config.deviceAddress = connectDevice.deviceAddress;	    
	    config.groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MAX; // device will be Group Owner
        config.wps.setup = WpsInfo.PBC;
        
       manager.connect(channel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onFailure(int code) {
                    }
       });
		
	}
	
	public boolean getIsGroupOwner(){
		// info is set by the connection-info callback, so call this only after a connection report
		// has arrived.
		return connectionInfoListener.info.isGroupOwner;
	}
	public boolean isWifiP2pConnect(){
		return connected;
	}

	/**
	 * Each call creates a new thread and replaces the earlier reference without closing it.
	 */
	public void startServerClient(boolean isGroupOwner){
		if(isGroupOwner){
			sdtt = new ServerDataTransferThread(this);
		}else{
			cdtt = new ClientDataTransferThread(this);			
		}
	}
	public void startServer(){
		sdtt = new ServerDataTransferThread(this);		
	}
	public void startClient(){
		cdtt = new ClientDataTransferThread(this);
	}
	
	public void sendMessage(boolean isGroupOwner,String message){
		if(isGroupOwner){
			sdtt.sendMessage(message);
		}else{
			cdtt.sendMessage(message);
		}
	}
	/**
	 * Returns the last chunk the thread read, starting as an empty string. Repeated calls return
	 * the same text until another read replaces it.
	 */
	public String getMessage(boolean isGroupOwner){
		if(isGroupOwner){
			return sdtt.readString;
		}else if(!isGroupOwner){
			return cdtt.readString;
		}else{
			return null;
		}		
	}

    /**
     * Any exception is swallowed. The thread reference is set to null only when every close
     * succeeds, so a failed close leaves it in place for socketIsConnected and sendMessage.
     */
    public void closeSocket(boolean isGroupOwner){
    	try{
	    	if(isGroupOwner){
	    		if(sdtt != null){	    			
	    			sdtt.connected = false;
	    			sdtt.serverSocket.close();
					sdtt.os.close();
					sdtt.is.close();
		    		sdtt.socket.close();
		    		sdtt = null;
	    		}
	    	}else{
	    		if(cdtt != null){	    			
	    			cdtt.connected = false;
	    			createdSocket = false;
	    			cdtt.os.close();
	    			cdtt.is.close();
		    		cdtt.socket.close();	
		    		cdtt = null;
	    			
	    		}
	    	}	
    	}catch(Exception e){
    	}
    	
    }
    
    /**
     * Socket.isConnected reports whether the socket was ever connected, so this stays true after
     * the peer hangs up, until closeSocket(boolean) drops the thread reference.
     */
    public boolean socketIsConnected(boolean isGroupOwner){
    	if(isGroupOwner){
    		if(sdtt != null && sdtt.socket != null && sdtt.socket.isConnected()){
    			return sdtt.socket.isConnected();
    		}
    	}else{
    		if(cdtt != null && cdtt.socket != null && cdtt.socket.isConnected()){
    			return cdtt.socket.isConnected();
    		}
    	}
    	return false;
    }
}
