/*
 * Starts a plain HTTP and an HTTPS server on loopback, both answering through one echo handler,
 * and then drives HttpMessenger against them. Each answer spells out the request the messenger
 * built: method, Cookie, User-Agent and body. The tests can therefore assert on headers, multipart
 * encoding, authentication and TLS. The servers start once before all tests and stop after them.
 * The ports are picked by the system, so url is built only after the plain server has started.
 */
package com.rennetix.common2.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennetix.common2.TestPki;
import com.rennetix.common2.proxy.CredentialsCacheProvider;
import com.rennetix.common2.security.keystore.KeyStoreUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpMessengerTest {

	/**
	 * Shared by every test. url points at the plain server only, and the HTTPS test builds its own
	 * address from https.
	 */
	private static HttpServer server;
	private static HttpsServer https;
	private static String url;

	/** Answers with what it received: method, cookie, user agent, then the body. */
	private static final HttpHandler ECHO = new HttpHandler() {
		public void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			// /secure accepts only the exact Basic header for alice:secret. Anything else gets a
			// 401 with a Basic challenge and no body (length -1), so the client must retry with
			// credentials.
			if (path.equals("/secure") && !("Basic " + new String(BASE64Codec.encode("alice:secret".getBytes()))).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			// Gives /file a quoted attachment file name for getFileNameInResponse to extract.
			if (path.equals("/file")) {
				ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.txt\"");
			}
			// An absent header prints as "null", so a GET with no cookie starts "GET|null|".
			byte[] body = (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Cookie") + "|" + ex.getRequestHeaders().getFirst("User-Agent") + "|"
					+ new String(IOUtil.read(ex.getRequestBody()), "utf-8")).getBytes("utf-8");
			ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
			// The length is the UTF-8 byte count, not the character count, so non-ASCII bodies
			// such as the "元" parameter are not cut short.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		}
	};

	@BeforeClass
	public static void servers() throws Exception {
		// Port 0 lets the system choose a free port, and backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ECHO);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();

		// a server certificate issued by a CA of the tests' trust store
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(KeyStoreUtil.parseP12KeyStore(TestPki.file("localhost.p12"), TestPki.PASSWORD), TestPki.PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The server holds only a key manager, with null trust managers and random source taking
		// the defaults; it asks the client for no certificate.
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", ECHO);
		https.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		https.stop(0);
	}

	@Test
	public void multipartPostWithCookieAndUserAgent() throws Exception {
		File f = new File("target/http/upload.txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "file content".getBytes());
		HttpMessenger m = new HttpMessenger();
		m.setPostAddress(url + "/post");
		m.setCookie("session=42");
		m.setUserAgent("TestAgent/1.0");
		m.addFile(f);
		// A non-ASCII value checks that the parameter survives the multipart encoding, since the
		// echo decodes the body as UTF-8.
		m.addParameter("amount", "12 元");
		String echo = m.parseResponse(m.post());
		assertTrue(echo, echo.startsWith("POST|session=42|TestAgent/1.0|"));
		// The part name is expected to equal the file name.
		assertTrue(echo, echo.contains("name=\"upload.txt\"; filename=\"upload.txt\""));
		assertTrue(echo.contains("file content"));
		assertTrue(echo.contains("name=\"amount\""));
		assertTrue(echo.contains("12 元"));
		m.close();
		// Once closed, the messenger must throw on any request, and isClosed must report true.
		try {
			m.get(url + "/after");
			fail("a closed messenger sent a request");
		} catch (RuntimeException e) {
			assertTrue(m.isClosed());
		}
	}

	@Test
	public void getStringFileAndFileName() throws Exception {
		HttpMessenger m = new HttpMessenger();
		String text = m.getString(url + "/text");
		// No cookie was set, so that field is "null", and the default agent is expected to begin
		// with Apache-HttpClient.
		assertTrue(text, text.startsWith("GET|null|Apache-HttpClient"));
		HttpResponse rsp = m.get(url + "/file");
		assertEquals("report.txt", m.getFileNameInResponse(rsp));
		// Consumes the body before the next request on the same messenger.
		rsp.getEntity().consumeContent();
		// Changes the header only on the local response, with no new request, to check the
		// unquoted filename form.
		rsp.setHeader("Content-Disposition", "attachment; filename=plain.txt");
		assertEquals("plain.txt", m.getFileNameInResponse(rsp));
		rsp = m.get(url + "/text");
		assertNull(m.getFileNameInResponse(rsp));
		rsp.getEntity().consumeContent();
		File saved = new File("target/http/saved.txt");
		saved.getParentFile().mkdirs();
		m.getFile(url + "/file", saved.getPath());
		// /file echoes the same GET with no cookie and the same agent as /text, so the saved file
		// must equal the earlier text.
		assertEquals(text, new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void basicChallengeAnsweredWithRememberedCredentials() throws Exception {
		// The scope is the plain server's host and port. The credentials go into the shared cache
		// before the messenger exists, and the test expects the 401 challenge to be answered from
		// that cache.
		AuthScope scope = new AuthScope("127.0.0.1", server.getAddress().getPort());
		CredentialsCacheProvider.getInstance().rememberCredentials(scope, new UsernamePasswordCredentials("alice", "secret"));
		HttpMessenger m = new HttpMessenger();
		HttpResponse rsp = m.get(url + "/secure");
		assertEquals(200, rsp.getStatusLine().getStatusCode());
		assertTrue(m.parseResponse(rsp).startsWith("GET|"));
	}

	@Test
	public void httpsTrustsTheTrustStore() throws Exception {
		HttpMessenger m = new HttpMessenger();
		// Passes only if the messenger accepts the server's certificate chain without any setup in
		// the test.
		assertTrue(m.getString("https://localhost:" + https.getAddress().getPort() + "/tls").startsWith("GET|"));
	}
}
