/*
 * Stand-in, not the real thing: the Wi-Fi Direct radio and the nearby phones, which don't exist
 * here. A Robolectric shadow of WifiP2pManager, registered for every run by the shadows= line in
 * src/test/resources/robolectric.properties. Each initialize() is one phone with its own address;
 * the stand-in passes advertised TXT records, peer lists and connections between those phones and
 * answers listeners and broadcasts on the main looper. Robolectric's own shadow serves the rest.
 */
package wifidirect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(WifiP2pManager.class)
public class WifiDirectStandIn extends ShadowWifiP2pManager {
	/** One nearby phone: the app that initialized a channel. */
	private static final class Phone {
		final Channel channel;
		final WifiP2pDevice device = new WifiP2pDevice();
		Map<String, String> txtRecord;
		WifiP2pManager.DnsSdTxtRecordListener txtListener;
		boolean serviceRequested;

		Phone(Channel channel, int number) {
			this.channel = channel;
			device.deviceName = "Phone " + number;
			device.deviceAddress = String.format("02:00:00:00:00:%02x", number);
			device.status = WifiP2pDevice.AVAILABLE;
		}
	}

	// Static: one radio for the whole run. Robolectric calls no resetter of a custom shadow, so
	// the phones of an earlier test are dropped when a new application starts.
	private static final Map<Channel, Phone> phones = new LinkedHashMap<>();
	private static Context application;

	@Implementation
	protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			phones.clear();
		}
		Channel channel = super.initialize(context, looper, listener);
		phones.put(channel, new Phone(channel, phones.size() + 1));
		return channel;
	}

	@Implementation
	protected void discoverPeers(Channel channel, ActionListener listener) {
		succeed(listener);
		// Announces a peer change at once, without any scan; the platform broadcasts it only when
		// a scan changes the peer list.
		announce(phones.get(channel), new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
	}

	@Implementation
	protected void requestPeers(Channel channel, WifiP2pManager.PeerListListener listener) {
		Phone self = phones.get(channel);
		ArrayList<WifiP2pDevice> others = new ArrayList<>();
		// Every other initialized phone is listed whether or not discovery ran, whereas the
		// platform returns only peers that were found.
		for (Phone phone : phones.values()) {
			if (phone != self) {
				others.add(new WifiP2pDevice(phone.device));
			}
		}
		post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(others)));
	}

	@Implementation
	protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
		// Only reports success; nothing is running that could be stopped.
		succeed(listener);
	}

	@Implementation
	protected void cancelConnect(Channel channel, ActionListener listener) {
		// Only reports success and leaves every phone's connection as it is, while the platform
		// cancels an ongoing group negotiation.
		succeed(listener);
	}

	/** Keeps the TXT record that the supplicant would advertise: "bonjour <query> <rdata>". */
	@Implementation
	protected void addLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
		for (String entry : info.getSupplicantQueryList()) {
			String[] parts = entry.split(" ");
			// The query ends in the DNS type (0010, TXT) and the version (01).
			if (parts.length == 3 && parts[1].endsWith("001001")) {
				phones.get(channel).txtRecord = parseTxt(parts[2]);
			}
		}
		succeed(listener);
	}

	/** TXT rdata: each entry is a length byte and "key=value". */
	private static Map<String, String> parseTxt(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Map<String, String> record = new HashMap<>();
		for (int i = 0; i < data.length; i += 1 + (data[i] & 0xff)) {
			String pair = new String(data, i + 1, data[i] & 0xff);
			int equals = pair.indexOf('=');
			if (equals > 0) {
				record.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		return record;
	}

	@Implementation
	protected void setDnsSdResponseListeners(Channel channel,
			WifiP2pManager.DnsSdServiceResponseListener servListener,
			WifiP2pManager.DnsSdTxtRecordListener txtListener) {
		// servListener is dropped, so service responses never arrive; the platform calls it
		// alongside the TXT listener.
		phones.get(channel).txtListener = txtListener;
	}

	@Implementation
	protected void addServiceRequest(Channel channel, WifiP2pServiceRequest req, ActionListener listener) {
		phones.get(channel).serviceRequested = true;
		succeed(listener);
	}

	/** Hands this phone every other phone's advertised TXT record, as the radio would. */
	@Implementation
	protected void discoverServices(Channel channel, ActionListener listener) {
		Phone self = phones.get(channel);
		if (!self.serviceRequested) {
			post(() -> listener.onFailure(WifiP2pManager.NO_SERVICE_REQUESTS));
			return;
		}
		succeed(listener);
		for (Phone phone : phones.values()) {
			if (phone != self && phone.txtRecord != null && self.txtListener != null) {
				Map<String, String> record = new HashMap<>(phone.txtRecord);
				WifiP2pDevice device = new WifiP2pDevice(phone.device);
				// The library reads only the record and the device, not the full domain.
				post(() -> self.txtListener.onDnsSdTxtRecordAvailable(null, record, device));
			}
		}
	}

	/**
	 * Forms a group of the caller and the phone at config.deviceAddress; the caller owns it when
	 * its groupOwnerIntent is the highest. The owner's address is this machine's loopback.
	 */
	@Implementation
	protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
		Phone self = phones.get(channel);
		Phone peer = null;
		for (Phone phone : phones.values()) {
			if (phone != self && phone.device.deviceAddress.equals(config.deviceAddress)) {
				peer = phone;
			}
		}
		if (peer == null) {
			post(() -> listener.onFailure(WifiP2pManager.ERROR));
			return;
		}
		// The platform negotiates ownership from both devices' intents; here the caller owns the
		// group only at the maximum intent, and the peer always owns it otherwise.
		Phone owner = config.groupOwnerIntent == WifiP2pConfig.GROUP_OWNER_INTENT_MAX ? self : peer;
		Phone client = owner == self ? peer : self;
		for (Phone phone : new Phone[] {owner, client}) {
			phone.device.status = WifiP2pDevice.CONNECTED;
			WifiP2pInfo info = new WifiP2pInfo();
			info.groupFormed = true;
			info.isGroupOwner = phone == owner;
			info.groupOwnerAddress = InetAddress.getLoopbackAddress();
			setConnectionInfo(phone.channel, info);
			WifiP2pGroup group = new WifiP2pGroup();
			group.setIsGroupOwner(phone == owner);
			group.setOwner(new WifiP2pDevice(owner.device));
			if (phone == owner) {
				group.addClient(new WifiP2pDevice(client.device));
			}
			setGroupInfo(phone.channel, group);
			Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
					NetworkInfo.State.CONNECTED));
			intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
			announce(phone, intent);
		}
		succeed(listener);
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	private static void succeed(ActionListener listener) {
		if (listener != null) {
			post(listener::onSuccess);
		}
	}

	/**
	 * Delivers a broadcast to one phone's receivers only. All activities here share one base
	 * context, so a receiver's phone is told by the channel that it holds.
	 */
	private static void announce(Phone phone, Intent intent) {
		post(() -> {
			for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (wrapper.intentFilter.matchAction(intent.getAction()) && holds(wrapper.broadcastReceiver, phone.channel)) {
					wrapper.broadcastReceiver.onReceive(wrapper.context, intent);
				}
			}
		});
	}

	private static boolean holds(Object receiver, Channel channel) {
		for (Field field : receiver.getClass().getDeclaredFields()) {
			if (ReflectionHelpers.getField(receiver, field.getName()) == channel) {
				return true;
			}
		}
		return false;
	}
}
