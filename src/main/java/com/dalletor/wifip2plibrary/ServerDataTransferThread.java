/*
 * Runs the group-owner side of a text link over TCP. The constructor binds a ServerSocket on the
 * activity's server_port and starts the thread. run then accepts one peer, wraps its streams in a
 * character reader and writer, and reads chunks into readString until end of stream, a read error,
 * or a cleared connected flag. sendMessage uses the same writer from the caller's thread, so it
 * only has an effect once run has opened the streams. The activity's closeSocket stops the loops
 * by clearing connected and closing the sockets.
 */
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
import java.net.ServerSocket;
import java.net.Socket;

// group owner (server)
public class ServerDataTransferThread extends Thread {
	public String TAG="ServerDataTransferThread";
	
	public WifiP2pLibraryActivity mainActivity;
    public ServerSocket serverSocket = null; 
    public Socket socket;
    public InputStream is;
    public OutputStream os;    
    public InputStreamReader isr = null;
	public OutputStreamWriter osw = null;
	public InetAddress serveraddress;
	/**
	 * Holds up to 1024 chars per read and is reused for every read.
	 */
	public char[] buffer;
	
	public Message message = new Message();
	public Bundle data = new Bundle();
	public String readString = "";
	
	/**
	 * The constructor sets this true. The read loop clears it on end of stream or error, and the
	 * activity's closeSocket clears it too; either way both loops in run end.
	 */
	public boolean connected = false;
	
	/**
	 * The server socket is bound before start(), so the port is already listening when the
	 * constructor returns. If binding fails, serverSocket stays null and the thread is not started.
	 */
	public ServerDataTransferThread(WifiP2pLibraryActivity activity) {
		mainActivity = activity;
		connected = true;
		socket = null;
		buffer = new char[1024];
		
    	try {
    		//create a server socket
			serverSocket = new ServerSocket(mainActivity.server_port); 
			Log.d(TAG, "server socket:"+serverSocket.getInetAddress());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
    	
		this.start();
	 }
	
	@Override
	public void run() {
		try{
				Log.d(TAG, "wait for accept socket:");
		        // Blocks until one peer connects. Each thread accepts only this single client.
		        socket = serverSocket.accept();
		        Log.d(TAG, "accept socket:"+socket.getInetAddress().getHostAddress());
			    Log.d(TAG, "socket accept");
		} catch (IOException e1) {			
			e1.printStackTrace();
		}
        
        while(connected){ 
        	// The streams are opened only while the activity reports a Wi-Fi P2P connection, and
        	// the outer loop checks this again on each pass.
        	if(mainActivity.connected){ 	    	
	    		try {
	    			is = socket.getInputStream();
	    			os = socket.getOutputStream();
	    			
	    			isr = new InputStreamReader(is);	    			
	    			osw = new OutputStreamWriter(os);
				} catch (IOException e) {				
					e.printStackTrace();
				}	
	    		
	    		while(connected){ 
	    			try {
	    				Log.d(TAG, "prepare to receive message");
		    			int bytes = 0; 
		    			// Read from the InputStream   
		    			if((bytes = isr.read(buffer)) > 0 ){	    	
		    				Log.d(TAG, "message received");

		    				readString = String.copyValueOf(buffer,0,bytes);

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
	public void sendMessage(String message){
		// os is set only inside run after accept, so a call made before the peer connects sends
		// nothing. flush is needed to push text held by the writer out to the socket.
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
