package com.dalletor.wifip2plibrary;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

// client device (peer)
public class ClientDataTransferThread extends Thread {
	public String TAG="ClientDataTransferThread"; 
	
	public WifiP2pLibraryActivity mainActivity;	
	public Socket socket;
	public char buffer[] = new char[1024];
	public InputStream is = null;
	public OutputStream os = null;
	public InputStreamReader isr = null;
	public OutputStreamWriter osw = null;
	public boolean socketIsOpened = false;
	public boolean connected = false;
	public Message message = Message.obtain();
	public Bundle data = new Bundle();
	public String readString = "";
	
    /**
     * Sets connected and starts the thread inside the constructor, so run() may begin before the
     * caller gets the reference; mainActivity must already be set up.
     */
    public ClientDataTransferThread(WifiP2pLibraryActivity activity) {
    	mainActivity = activity;
    	
    	connected = true;
    	this.start();
	}

    
	@Override
	public void run() {
		if(mainActivity.connected){
			InetAddress targetIp = mainActivity.receiver.wifiInfo.groupOwnerAddress;
	    	
	    	try {
				// When the setting resolves, it replaces the group owner address taken from the
				// receiver above. A numeric address resolves without a network lookup.
				targetIp = InetAddress.getByName(mainActivity.groupOwnerIp);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
	    	
			// if not create socket before and group owner socket is exist
			while(!socketIsOpened && connected){				
				// Retries straight after each IOException with no delay. The loop ends once
				// socketIsOpened has been set or closeSocket has cleared connected.
				try {
					Log.d(TAG,"Prepare to connect");
					// Reloaded before every attempt, so a change to server_port between retries is
					// used on the next attempt.
					mainActivity.connectedSocket = mainActivity.server_port;									    						
	    			// if not create socket before (still not connected), create socket
	    			if(!mainActivity.createdSocket){
	    				socket = new Socket();
	    				socket.connect(new InetSocketAddress(targetIp, mainActivity.connectedSocket));
	    				if(socket.isConnected()){
	    					mainActivity.createdSocket = true;
	    					
	    					is = socket.getInputStream();
	    					os =  socket.getOutputStream();
	    					isr = new InputStreamReader(is);
	    					osw = new OutputStreamWriter(os);
	    					
	    					socketIsOpened = true;	    					
	    				}
	    				
	    			}
				}catch(IOException e){
					Log.d(TAG,"fail connected to other device");
					e.printStackTrace();
				}
			}
			
			if(socketIsOpened){			
				while(connected){				
					try {	
						int bytes = 0; 
						// read returns -1 at end of stream, which ends the loop. Each read
						// overwrites readString with the latest chunk of at most 1024 chars; for
						// example, 10 chars read gives buffer[0..9].
						if((bytes = isr.read(buffer)) > 0 ){	  
							Log.d(TAG, String.valueOf(bytes));
							Log.d(TAG, "message received");
							this.readString = String.copyValueOf(buffer,0,bytes);
							Log.d(TAG, "message:"+this.readString);
							
						}else{
							connected = false;
						}
					} catch (IOException e) {					
						e.printStackTrace();
						connected = false;
					}		
				}
			}
		}
	}
	
	/**
	 * Does nothing until the streams exist after connecting. The flush is needed because
	 * OutputStreamWriter buffers its output.
	 */
	public void sendMessage(String message){
		if(os != null){
			try {
				Log.d(TAG,"send messgae:"+ message);
				osw.write(message);
				Log.d(TAG,"sending messgae:"+ message);
				osw.flush();
				Log.d(TAG,"sent messgae:"+ message);			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
