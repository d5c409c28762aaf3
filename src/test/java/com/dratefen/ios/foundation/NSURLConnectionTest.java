/*
 * Tests NSURLConnection against a local HttpServer whose handler echoes the method and URI,
 * answering 404 for /missing and 200 otherwise. Synchronous requests fill response and error outs.
 * For delegate requests, fetch posts and then pumps the Robolectric main looper until the delegate
 * finishes or fails.
 */
package com.dratefen.ios.foundation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quaredor.orbital.iphone.foundation.Out;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NSURLConnectionTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("got " + exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes();
			// The body length is sent ahead, so the client reads a fixed-length body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void synchronousRequestGivesBodyAndStatus() {
		Out<NSURLResponse> response = new Out<NSURLResponse>();
		Out<NSError> error = new Out<NSError>();
		NSData data = NSURLConnection.sendSynchronousRequestReturningResponseAndError(
				NSURLRequest.requestWithURL(NSURL.URLWithString(base + "/a?b=1")), response, error);
		assertEquals("got GET /a?b=1", data.toString());
		assertEquals(200, ((NSHTTPURLResponse) response.getValue()).statusCode());
		assertFalse(error.hasValue());
	}

	public static class Delegate {
		int status;
		final NSMutableData data = new NSMutableData();
		boolean finished;
		NSError error;

		public void connectionDidReceiveResponse(NSURLConnection c, NSURLResponse r) {
			status = ((NSHTTPURLResponse) r).statusCode();
		}

		public void connectionDidReceiveData(NSURLConnection c, byte[] bytes) {
			data.appendDataByReference(bytes);
		}

		public void connectionDidFinishLoading(NSURLConnection c) {
			finished = true;
		}

		public void connectionDidFailWithError(NSURLConnection c, NSError e) {
			error = e;
		}
	}

	private Delegate fetch(String url) throws InterruptedException {
		NSURLRequest request = NSURLRequest.requestWithURL(NSURL.URLWithString(url));
		request.setHTTPMethod("POST");
		request.setHTTPBody("x=1");
		Delegate delegate = new Delegate();
		NSURLConnection.connectionWithRequestDelegate(request, delegate);
		// Runs at most 500 rounds of 10 ms, about 5 s. The loop idles the main looper each round
		// because Robolectric runs tasks posted there only when idled.
		for (int i = 0; i < 500 && !delegate.finished && delegate.error == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return delegate;
	}

	@Test
	public void delegateGetsResponseDataAndEnd() throws Exception {
		Delegate delegate = fetch(base + "/post");
		assertTrue(delegate.finished);
		assertEquals(200, delegate.status);
		assertEquals("got POST /post", delegate.data.toString());

		// For a 404 the delegate still sees the status, but it is expected to get an error rather
		// than only finishing.
		Delegate missing = fetch(base + "/missing");
		assertEquals(404, missing.status);
		assertNotNull(missing.error);
	}

	@Test
	public void refusedConnectionGivesAnError() throws Exception {
		int closedPort;
		// The socket is closed at the end of the try, so the port is left with nothing listening
		// and a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Out<NSURLResponse> response = new Out<NSURLResponse>();
		Out<NSError> error = new Out<NSError>();
		NSURLConnection.sendSynchronousRequestReturningResponseAndError(
				NSURLRequest.requestWithURL(NSURL.URLWithString("http://localhost:" + closedPort + "/")), response, error);
		assertNotNull(error.getValue());
		assertNull(response.getValue());
		// The delegate path reports the same refusal, and the error text names ConnectException.
		assertTrue(fetch("http://localhost:" + closedPort + "/").error.toString().contains("ConnectException"));
	}
}
