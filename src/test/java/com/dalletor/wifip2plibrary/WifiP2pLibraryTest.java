package com.dalletor.wifip2plibrary;

import static com.dalletor.wifip2plibrary.GameExample.await;
import static com.dalletor.wifip2plibrary.GameExample.idle;
import static com.dalletor.wifip2plibrary.GameExample.phone;
import static com.dalletor.wifip2plibrary.GameExample.streamsOpen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** What the library does, each through its own calls, on phones of the Wi-Fi Direct stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiP2pLibraryTest {

	/** Each phone advertises its game, then each looks for the others'. */
	private static void findEachOther(WifiP2pLibraryActivity... phones) {
		for (WifiP2pLibraryActivity phone : phones) {
			phone.registerService();
		}
		idle();
		for (WifiP2pLibraryActivity phone : phones) {
			phone.discoverService();
		}
		idle();
	}

	/** Alice connects to Bob by name. */
	private static WifiP2pLibraryActivity[] aliceConnectedToBob() {
		WifiP2pLibraryActivity alice = phone("Alice");
		WifiP2pLibraryActivity bob = phone("Bob");
		findEachOther(alice, bob);
		alice.connectToPeer("Bob");
		idle();
		return new WifiP2pLibraryActivity[] {alice, bob};
	}

	/** A group owner (made with the port constructor) and its client, streams open. */
	private static WifiP2pLibraryActivity[] talkingPair() throws Exception {
		// The client is not told this number through discovery; it is given the same number by
		// hand further down.
		int port = freePort();
		WifiP2pLibraryActivity owner = new WifiP2pLibraryActivity(
				Robolectric.buildActivity(Activity.class).setup().get(), "Alice", port);
		owner.registerWifiP2pReceiver();
		WifiP2pLibraryActivity client = phone("Bob");
		findEachOther(owner, client);
		owner.connectToPeer("Bob");
		idle();
		// In a game the client reads this port from the owner's advertised record, as GameExample
		// does; here it is set directly.
		client.server_port = port;
		owner.startServerClient(owner.getIsGroupOwner());
		client.startServerClient(client.getIsGroupOwner());
		// startServerClient returns before the transfer threads have opened their streams, so
		// sending before this wait could write nothing.
		await("streams", () -> streamsOpen(owner) && streamsOpen(client));
		return new WifiP2pLibraryActivity[] {owner, client};
	}

	@Test
	public void discoveringPeersHandsThePeerListToTheReceiver() {
		WifiP2pLibraryActivity alice = phone("Alice");
		phone("Bob");
		alice.discoverWifiP2pPeers();
		idle();
		alice.stopPeerDiscovery();
		idle();
		assertTrue(ShadowLog.getLogsForTag("WiFiDirectBroadcastReceiver").stream()
				.anyMatch(log -> log.msg.contains("devicelist size>0")));
	}

	@Test
	public void findsGamesWithTheirRecordsInPutOrder() {
		WifiP2pLibraryActivity alice = phone("Alice");
		WifiP2pLibraryActivity bob = phone("Bob");
		for (WifiP2pLibraryActivity phone : new WifiP2pLibraryActivity[] {alice, bob}) {
			phone.putRecord("level", "easy");
			phone.putRecord("port", 5121);
		}
		findEachOther(alice, bob);
		// Alice does not list herself, so Bob is the only entry.
		assertEquals(1, alice.getDeviceInfoLength());
		// Values follow the order of putRecord (level, then port) and the entry ends in "/".
		assertEquals("Bob/easy/5121/", alice.getDeviceInfo(0));
	}

	@Test
	public void listsOnlyGamesOfTheSameAppAnew() {
		WifiP2pLibraryActivity alice = phone("Alice");
		WifiP2pLibraryActivity bob = phone("Bob");
		WifiP2pLibraryActivity carol = phone("Carol");
		WifiP2pLibraryActivity dave = phone("Dave");
		alice.putRecord("level", "easy");
		carol.setAppName("Other");
		dave.setAppName("Other");
		findEachOther(alice, bob, carol, dave);
		// A key that the peer does not advertise reads "null".
		assertEquals(List.of("Bob/null/"), alice.deviceInfo);
		// Carol lists only Dave, the other phone whose app name is "Other"; Dave put no records,
		// so his entry is just "Dave/".
		assertEquals(List.of("Dave/"), carol.deviceInfo);
		// buddies takes the record of each of the three other phones, whatever their app, while
		// deviceInfo keeps only the matching app.
		assertEquals(3, carol.buddies.size());
		alice.discoverService();
		idle();
		// A second discovery rebuilds the list instead of appending to it: Alice still has 1
		// entry, not 2.
		assertEquals(1, alice.getDeviceInfoLength());
	}

	@Test
	public void connectingByNameMakesTheCallerGroupOwner() {
		WifiP2pLibraryActivity[] pair = aliceConnectedToBob();
		WifiP2pLibraryActivity alice = pair[0];
		WifiP2pLibraryActivity bob = pair[1];
		assertTrue(alice.isWifiP2pConnect());
		assertTrue(bob.isWifiP2pConnect());
		assertTrue(alice.getIsGroupOwner());
		assertFalse(bob.getIsGroupOwner());
		// Bob learns that the group formed only from the connection broadcast that his registered
		// receiver got.
		assertTrue(bob.receiver.wifiInfo.groupFormed);
	}

	@Test
	public void connectingByIndexReachesThatPeer() {
		WifiP2pLibraryActivity alice = phone("Alice");
		WifiP2pLibraryActivity bob = phone("Bob");
		WifiP2pLibraryActivity carol = phone("Carol");
		findEachOther(alice, bob, carol);
		alice.connectToPeer(1);
		idle();
		assertEquals("Carol", alice.discoveredDevice.get(1).host);
		assertTrue(carol.isWifiP2pConnect());
		assertFalse(carol.getIsGroupOwner());
		assertFalse(bob.isWifiP2pConnect());
	}

	@Test
	public void onlyARegisteredReceiverSeesTheConnectionUntilItIsCancelled() {
		WifiP2pLibraryActivity alice = phone("Alice");
		WifiP2pLibraryActivity bob = phone("Bob");
		findEachOther(alice, bob);
		// With his receiver gone, no connection broadcast reaches Bob, so he reports no connection
		// even though Alice does.
		bob.unregisterWifiP2pReceiver();
		alice.connectToPeer("Bob");
		idle();
		assertTrue(alice.isWifiP2pConnect());
		assertFalse(bob.isWifiP2pConnect());
		alice.cancelWifiP2pConnection();
		alice.removeGroup();
		idle();
		assertFalse(alice.isWifiP2pConnect());
	}

	@Test
	public void theGroupOwnerAloneGetsItsClients() {
		WifiP2pLibraryActivity[] pair = aliceConnectedToBob();
		WifiP2pLibraryActivity alice = pair[0];
		WifiP2pLibraryActivity bob = pair[1];
		WifiP2pGamingGroupInfoListener ownerGroup = new WifiP2pGamingGroupInfoListener();
		WifiP2pGamingGroupInfoListener clientGroup = new WifiP2pGamingGroupInfoListener();
		alice.manager.requestGroupInfo(alice.channel, ownerGroup);
		bob.manager.requestGroupInfo(bob.channel, clientGroup);
		idle();
		// Alice owns the group and has one client, whose address is that of her first discovered
		// device, Bob.
		assertEquals(1, ownerGroup.deviceList.length);
		assertEquals(alice.discoveredDevice.get(0).device.deviceAddress, ownerGroup.deviceList[0].deviceAddress);
		// A client's group carries no client list, so the listener's deviceList stays null.
		assertNull(clientGroup.deviceList);
	}

	@Test
	public void generatedPortsStayWithin1000To5999() {
		WifiP2pLibraryActivity alice = phone("Alice");
		// 2000 draws give the range check many chances to catch a value outside 1000 to 5999.
		for (int i = 0; i < 2000; i++) {
			alice.generatePort();
			assertTrue(String.valueOf(alice.server_port), alice.server_port >= 1000 && alice.server_port <= 5999);
		}
	}

	@Test
	public void messagesCrossBothWays() throws Exception {
		WifiP2pLibraryActivity[] pair = talkingPair();
		// The flag chooses the side: true for the group owner's server, false for the client.
		pair[0].sendMessage(true, "hello");
		await("message", () -> "hello".equals(pair[1].getMessage(false)));
		pair[1].sendMessage(false, "hi back");
		await("reply", () -> "hi back".equals(pair[0].getMessage(true)));
		pair[0].closeSocket();
		pair[1].closeSocket();
	}

	@Test
	public void closingEitherSideEndsBothTransferThreads() throws Exception {
		WifiP2pLibraryActivity[] pair = talkingPair();
		assertArrayEquals(new boolean[] {true, true},
				new boolean[] {pair[0].socketIsConnected(true), pair[1].socketIsConnected(false)});
		Thread server = pair[0].sdtt;
		Thread client = pair[1].cdtt;
		// Closing only the owner must still end the client's thread. The owner's sdtt is cleared
		// to null, so socketIsConnected(true) then reads false.
		pair[0].closeSocket(true);
		endsWithin5s(server, client);
		assertNull(pair[0].sdtt);
		assertFalse(pair[0].socketIsConnected(true));
		// A fresh pair with a new port from freePort checks the close from the client side.
		pair = talkingPair();
		server = pair[0].sdtt;
		client = pair[1].cdtt;
		pair[1].closeSocket();
		endsWithin5s(server, client);
	}

	@Test
	public void beforeAPeerConnectsNothingCrashesAndClosingEndsTheWait() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		// Exceptions on the transfer threads would otherwise only be printed; collecting them lets
		// the test require that there are none.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		WifiP2pLibraryActivity[] pair = aliceConnectedToBob();
		assertFalse(pair[0].socketIsConnected(true));
		assertFalse(pair[1].socketIsConnected(false));
		// While this socket holds the port, the owner's server cannot bind it. join waits at most
		// one second, and no connection may be reported.
		try (ServerSocket taken = new ServerSocket(0)) {
			pair[0].server_port = taken.getLocalPort();
			pair[0].startServer();
			pair[0].sdtt.join(1000);
			assertFalse(pair[0].socketIsConnected(true));
		}
		// The owner waits on the freed port for a peer; the client keeps trying a port where none listens.
		pair[0].startServer();
		// freePort's port has just been closed, so nothing listens on it and the client keeps
		// retrying.
		pair[1].server_port = freePort();
		pair[1].startClient();
		// This gives both threads time to make their first attempts before the state is checked.
		Thread.sleep(200);
		assertFalse(pair[0].socketIsConnected(true));
		pair[0].closeSocket();
		pair[1].closeSocket();
		endsWithin5s(pair[0].sdtt, pair[1].cdtt);
		// The handler is reset before asserting, so a failed assertion cannot leave it set for
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), crashes);
	}

	@Test
	public void theSamePhonesPlayAgainOnTheSamePort() throws Exception {
		WifiP2pLibraryActivity[] pair = talkingPair();
		// The same objects start again with server_port unchanged, so the owner must be able to
		// bind its old port a second time.
		pair[0].closeSocket(true);
		pair[1].closeSocket(false);
		pair[0].startServerClient(true);
		pair[1].startServerClient(false);
		await("streams again", () -> streamsOpen(pair[0]) && streamsOpen(pair[1]));
		pair[1].sendMessage(false, "again");
		await("message", () -> "again".equals(pair[0].getMessage(true)));
		pair[0].closeSocket();
		pair[1].closeSocket();
	}

	@Test
	public void aSecondClientThatNeverOpenedASocketEndsQuietlyOnClose() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		WifiP2pLibraryActivity[] pair = talkingPair();
		// createdSocket is still set by the first client, so the second one opens no socket.
		pair[1].startClient();
		// The thread is taken before closeSocket, because closing can clear the field, as it does
		// for sdtt on the owner.
		Thread second = pair[1].cdtt;
		pair[1].closeSocket(false);
		endsWithin5s(second);
		pair[0].closeSocket();
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), crashes);
	}

	private static void endsWithin5s(Thread... threads) throws InterruptedException {
		// Polls through await every 50 ms for up to 5 s until no thread is alive.
		await("the transfer threads end", () -> Arrays.stream(threads).noneMatch(Thread::isAlive));
	}

	/** A port that nothing listens on just now. */
	private static int freePort() throws IOException {
		// Port 0 lets the system pick any free port. The socket closes on return, so the port is
		// free only until something else takes it.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}
}
