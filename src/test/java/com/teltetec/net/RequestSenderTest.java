/*
 * Sends each ApiRequests query through RequestSender to a WebServer started per test and checks
 * the body that comes back. setUp points the sjt.api property at the server's base URL, and
 * tearDown stops the server and clears the property. send() reads the body as soon as
 * RequestSender.send returns. The result is null if the listener has not been called by then.
 */
package com.teltetec.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.teltetec.storage.PrefsStore;
import com.teltetec.stub.WebServer;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each ApiRequests query sent by RequestSender and answered by the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {
	private WebServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port; base() gives the URL to reach it.
		server = WebServer.start(0);
		System.setProperty("sjt.api", server.base() + "/api");
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("sjt.api");
	}

	private static String send(String params) {
		// A one-element array, because the anonymous listener can only capture effectively final
		// locals yet must hand a value out.
		final String[] result = new String[1];
		new RequestSender().send(params, new StringListener() {
			@Override
			public void onResult(String body) {
				result[0] = body;
			}
		});
		return result[0];
	}

	@Test
	public void sipServersQueryGetsTheServerList() throws Exception {
		assertEquals("127.0.0.1", new JSONArray(send(new ApiRequests().buildSipServersQuery())).getString(0));
	}

	@Test
	public void freeSecondsAreZeroUntilCredited() throws Exception {
		String query = new ApiRequests().buildFreeSecondsQuery("13800000001");
		assertEquals(0, new JSONObject(send(query)).getInt("seconds"));
		WebServer.credit("13800000001", 90);
		assertEquals(90, new JSONObject(send(query)).getInt("seconds"));
	}

	@Test
	public void appInfoReportReachesTheServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The stored user's username reaches the server as the report's "user" field.
		new PrefsStore(context).putString("user", "{\"username\":\"agent7\",\"password\":\"x\"}");
		AppInfoReporter.sendAppInfo(context, "login");
		Map<String, String> report = null;
		// The report is sent asynchronously, so the loop polls the server's reports up to 100
		// times at 50 ms, about 5 s in all.
		for (int i = 0; i < 100 && report == null; i++) {
			for (Map<String, String> r : WebServer.reports()) {
				if ("agent7".equals(r.get("user"))) report = r;
			}
			Thread.sleep(50);
		}
		assertEquals("login", report.get("event"));
		assertEquals(context.getPackageName(), report.get("package"));
		assertEquals("1", report.get("versionCode"));
	}

	@Test
	public void failedRequestGivesEmptyBody() throws Exception {
		// Binding to port 0 and closing at once yields a port nothing listens on, so the request
		// fails and the listener gets "".
		ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		System.setProperty("sjt.api", "http://127.0.0.1:" + port + "/api");
		assertEquals("", send(new ApiRequests().buildSipServersQuery()));
	}
}
