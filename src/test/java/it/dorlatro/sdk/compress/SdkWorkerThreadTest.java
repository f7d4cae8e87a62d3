/*
 * Tests run SdkWorkerThread tasks one at a time against a local SdkServer, then check the static
 * SdkConfig fields and the events the server recorded. setUp resets the shared static state before
 * each test, because EventManager and SdkConfig keep their values across tests, and tearDown stops
 * the server.
 */
package it.dorlatro.sdk.compress;

import static org.junit.Assert.*;

import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SdkWorkerThreadTest
{
	SdkServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new SdkServer("app-key", "android_id", "unknown_id");
		// The SDK's state is static: each test starts from a process that hasn't started it.
		EventManager.disable();
		// disable() empties the queue and zeroes pendingCount but also sets disabled, so it is
		// turned off again here; otherwise add would drop every event in the next test.
		EventManager.disabled = false;
		// A null appStatus keeps SdkUtil.isActive false until a start sets it.
		SdkConfig.appStatus = null;
		SdkConfig.identifiers.clear();
		SdkConfig.serverAddress = server.address();
		SdkConfig.httpsEnabled = false;
		SdkConfig.appContext = RuntimeEnvironment.getApplication();
		SdkConfig.appKey = "app-key";
		Settings.Secure.putString(SdkConfig.appContext.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * Joining makes each assertion wait until the task's requests have finished.
	 */
	static void run(SdkWorkerThread task) throws InterruptedException
	{
		task.start();
		task.join();
	}

	@Test
	public void startWithRightKeyStoresIdentifiersAndSendsStartEvent() throws Exception
	{
		run(new SdkWorkerThread());
		assertEquals(Integer.valueOf(1), SdkConfig.appStatus);
		assertEquals(Collections.singletonMap("android_id", "a1b2c3"), SdkConfig.identifiers);
		assertEquals(1, server.events.size());
		assertEquals("start_event", server.events.get(0).get("eventName"));
		assertEquals("a1b2c3", server.events.get(0).get("android_id"));
		assertEquals(0, SdkConfig.pendingCount);
	}

	@Test
	public void nothingIsRecordedBeforeStartOrAfterWrongKey() throws Exception
	{
		run(new SdkWorkerThread("too_early"));
		SdkConfig.appKey = "wrong-key";
		run(new SdkWorkerThread());
		assertEquals(Integer.valueOf(0), SdkConfig.appStatus);
		run(new SdkWorkerThread(7));
		assertTrue(server.events.isEmpty());
	}

	@Test
	public void eventsByCodeNameAndTrackEventReachServer() throws Exception
	{
		run(new SdkWorkerThread());
		run(new SdkWorkerThread(7));
		// Code 0 reaches the server as no event: the four recorded are the start event, 7,
		// open_shop and stage_clear.
		run(new SdkWorkerThread(0));
		run(new SdkWorkerThread("open_shop"));
		run(new SdkWorkerThread(new TrackEvent("stage_clear", new TreeMap(Collections.singletonMap("stage", "3")))));
		assertEquals(4, server.events.size());
		// The server keeps parameters as strings, so id 7 is compared as "7".
		assertEquals("7", server.events.get(1).get("eventId"));
		assertEquals("open_shop", server.events.get(2).get("eventName"));
		assertEquals("stage_clear", server.events.get(3).get("eventName"));
		assertEquals("3", server.events.get(3).get("stage"));

		// An event the server doesn't take stays queued.
		server.stop();
		// With the server stopped, the post gets no 200, so sendEvents leaves the event in the
		// queue and pendingCount stays at 1.
		run(new SdkWorkerThread("offline"));
		assertEquals(1, SdkConfig.pendingCount);
	}

	@Test
	public void statusOtherThanOneDisablesEvents() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back for serverAddress.
		HttpServer suspended = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		suspended.createContext("/", exchange -> {
			byte[] reply = "{\"status\":2}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		suspended.start();
		SdkConfig.serverAddress = "127.0.0.1:" + suspended.getAddress().getPort();
		run(new SdkWorkerThread());
		suspended.stop(0);
		assertEquals(Integer.valueOf(2), SdkConfig.appStatus);
		assertEquals(0, SdkConfig.pendingCount);
	}
}
