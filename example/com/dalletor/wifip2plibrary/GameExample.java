/*
 * Does the game engine's part, as a game's script would, under Robolectric with the
 * Wi-Fi Direct stand-in (stubs/). Its arguments are device names, then the message:
 *   mvn -q test-compile exec:exec -Dexample.args="Alice Bob Carol 'hello there'"
 * The first device connects to the second and they trade the message and a reply.
 */
package com.dalletor.wifip2plibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

	public static void main(String[] args) {
		// Robolectric runs the example in its own class loader: the arguments go by a property.
		System.setProperty("example.args", String.join("\n", args));
		// runClasses runs play() under the Robolectric runner and collects failures instead of
		// throwing them.
		Result result = JUnitCore.runClasses(GameExample.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status, 0 only when play() passed, lets a shell tell the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** One phone: the library on its own activity, its client pointed at this machine. */
	static WifiP2pLibraryActivity phone(String name) {
		// setup() drives the activity through create, start and resume, so the library gets a live
		// Activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WifiP2pLibraryActivity library = new WifiP2pLibraryActivity(activity, name);
		library.groupOwnerIp = "127.0.0.1";
		library.registerWifiP2pReceiver();
		return library;
	}

	/** Lets the main looper deliver the answers and broadcasts that are due. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to five seconds for a condition, as a game would poll it each frame. */
	static void await(String what, Supplier<Boolean> condition) throws InterruptedException {
		// 100 tries of 50 ms make the 5 s; the check after the loop decides, so a condition that
		// is already true returns at once.
		for (int i = 0; i < 100 && !condition.get(); i++) {
			Thread.sleep(50);
		}
		if (!condition.get()) {
			throw new AssertionError("not within 5 s: " + what);
		}
	}

	/** True once the transfer thread has its streams, so that sendMessage writes. */
	static boolean streamsOpen(WifiP2pLibraryActivity library) {
		// The owner holds its streams on the server thread sdtt and a client on cdtt; either is
		// ready once its output stream is set.
		return library.getIsGroupOwner() ? library.sdtt.os != null : library.cdtt.os != null;
	}

	@Test
	public void play() throws Exception {
		// With no property, "" splits to one empty element, so the length check below rejects it.
		String[] args = System.getProperty("example.args", "").split("\n");
		// For example "Alice Bob hi" gives three arguments: two names and the message.
		if (args.length < 3) {
			throw new IllegalArgumentException("give two or more device names, then a message");
		}
		String message = args[args.length - 1];
		List<WifiP2pLibraryActivity> phones = new ArrayList<>();
		// All arguments but the last are names. The port is generated before putRecord so that the
		// advertised record carries it.
		for (String name : Arrays.copyOf(args, args.length - 1)) {
			WifiP2pLibraryActivity library = phone(name);
			library.generatePort();
			library.putRecord("port", library.server_port);
			library.registerService();
			phones.add(library);
		}
		// Delivers the registration answers before any phone looks for games.
		idle();
		for (WifiP2pLibraryActivity library : phones) {
			library.discoverWifiP2pPeers();
			library.discoverService();
		}
		idle();
		for (WifiP2pLibraryActivity library : phones) {
			// Each entry reads "name/value/" for the records put, here "Bob/5121/".
			for (int i = 0; i < library.getDeviceInfoLength(); i++) {
				System.out.println(library.selfDeviceName + " finds " + library.getDeviceInfo(i));
			}
		}

		WifiP2pLibraryActivity first = phones.get(0);
		WifiP2pLibraryActivity second = phones.get(1);
		// Connecting by name makes the caller, first, the group owner and second its client, as
		// the tests expect.
		first.connectToPeer(second.selfDeviceName);
		idle();
		for (WifiP2pLibraryActivity library : phones) {
			// Ownership is printed only for connected phones; a third device stays unconnected.
			System.out.println(library.selfDeviceName + ": connected " + library.isWifiP2pConnect()
					+ ", group owner " + (library.isWifiP2pConnect() ? library.getIsGroupOwner() : "-"));
		}
		WifiP2pGamingGroupInfoListener group = new WifiP2pGamingGroupInfoListener();
		first.manager.requestGroupInfo(first.channel, group);
		idle();
		// Group clients are matched to discovered entries by MAC address to print the host name
		// that discovery found.
		for (WifiP2pDevice client : group.deviceList) {
			for (WifiP2pDevicePort found : first.discoveredDevice) {
				if (found.device.deviceAddress.equals(client.deviceAddress)) {
					System.out.println(first.selfDeviceName + "'s group has " + found.host + " (" + client.deviceAddress + ")");
				}
			}
		}

		// The other side takes the owner's port from the owner's entry: "name/port/".
		for (int i = 0; i < second.getDeviceInfoLength(); i++) {
			// "Alice/4321/" splits to ["Alice", "4321"] because split drops the trailing empty
			// part; with only "port" put, the port sits at index 1.
			String[] info = second.getDeviceInfo(i).split("/");
			if (info[0].equals(first.selfDeviceName)) {
				// The client must dial the owner's port, not the one generated for itself.
				second.server_port = Integer.parseInt(info[1]);
			}
		}
		// Both calls only start background threads; the await below waits until their streams
		// exist.
		first.startServerClient(first.getIsGroupOwner());
		second.startServerClient(second.getIsGroupOwner());
		await("streams", () -> streamsOpen(first) && streamsOpen(second));
		// This happens only after the streams are open, because sendMessage writes only then.
		first.sendMessage(first.getIsGroupOwner(), message);
		await("message", () -> message.equals(second.getMessage(second.getIsGroupOwner())));
		System.out.println(second.selfDeviceName + " gets: " + second.getMessage(second.getIsGroupOwner()));
		String reply = "re: " + message;
		second.sendMessage(second.getIsGroupOwner(), reply);
		await("reply", () -> reply.equals(first.getMessage(first.getIsGroupOwner())));
		System.out.println(first.selfDeviceName + " gets: " + first.getMessage(first.getIsGroupOwner()));
		System.out.println("sockets connected: " + first.socketIsConnected(first.getIsGroupOwner())
				+ ", " + second.socketIsConnected(second.getIsGroupOwner()));

		// The tests show that closing either side ends both transfer threads.
		first.closeSocket(first.getIsGroupOwner());
		second.closeSocket(second.getIsGroupOwner());
		for (WifiP2pLibraryActivity library : phones) {
			library.cancelWifiP2pConnection();
			library.stopPeerDiscovery();
			library.unregisterWifiP2pReceiver();
		}
		// Delivers the answers to the cancels before the final state is printed.
		idle();
		for (WifiP2pLibraryActivity library : phones) {
			System.out.println(library.selfDeviceName + " after leaving: connected " + library.isWifiP2pConnect());
		}
	}
}
