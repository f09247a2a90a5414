/*
 * Tests SignToolKit and SignatureValidator on browser-style signed forms. form builds the fields
 * with a real signature from the test PKI, request wraps them in a dynamic-proxy
 * HttpServletRequest, and code turns a verification into an error code, giving OK when nothing is
 * thrown. One test serves a CRL from a local HTTP server to check that searchCRL downloads it into
 * the configured file, after which a revoked certificate is refused. The other tests check how
 * _params is parsed into typed values and that the default verify parameters can be iterated while
 * another thread keeps fetching them.
 */
package com.rennetix.common2;

import static com.rennetix.common2.TestPki.cert;
import static com.rennetix.common2.TestPki.key;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.CRL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.rennetix.common2.security.SecurityErrorCode;
import com.rennetix.common2.security.SecurityException;
import com.rennetix.common2.security.SecurityVerifyParameters;
import com.rennetix.common2.security.SignUtil;
import com.rennetix.common2.security.SignatureValidateResult;
import com.rennetix.common2.security.SignatureValidator;
import com.rennetix.common2.security.cert.CertUtil;
import com.rennetix.common2.util.BASE64Codec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SignTest {

	/**
	 * Mixes an integer, a decimal, a date, a repeated key and a percent-encoded UTF-8 value, and
	 * validatorWithDefaultParameters reads each one back with its typed getter.
	 */
	private static final String PARAMS = "amount=12&price=3.5&day=2026-12-17&item=a&item=b&note=%E4%BD%A0%E5%A5%BD";

	/** A browser's signed form: signature over _plainmessage + _params. */
	static Map<String, String> form(String signer, String plain, String params) throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		f.put("_plainmessage", plain);
		f.put("_params", params);
		f.put("_formId", "pay");
		f.put("_hkid", "A1234567");
		f.put("_certificate", CertUtil.encode(cert(signer)));
		// The signature covers plain followed by params in UTF-8; changing either field afterwards
		// breaks it, as the tampered case shows.
		f.put("_signedmessage", new String(BASE64Codec.encode(SignUtil.sign((plain + params).getBytes("utf-8"), key(signer)))));
		return f;
	}

	static HttpServletRequest request(final Map<String, String> form) {
		return (HttpServletRequest) Proxy.newProxyInstance(SignTest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				return m.getName().equals("getParameter") ? form.get(args[0]) : "127.0.0.1";
			}
		});
	}

	private static int code(HttpServletRequest r) {
		try {
			SignToolKit.verifyRequest(r);
		} catch (SecurityException e) {
			return e.getErrorCode();
		}
		return SecurityErrorCode.OK;
	}

	@Test
	public void signToolKitVerifiesAndRefreshesCrl() throws Exception {
		final byte[] crl = Files.readAllBytes(TestPki.file("hbca.crl").toPath());
		// Port 0 lets the system pick a free port, which getAddress reports for building the CRL
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hbca.crl", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.sendResponseHeaders(200, crl.length);
				ex.getResponseBody().write(crl);
				ex.close();
			}
		});
		server.start();
		try {
			File crlFile = new File("target/signtoolkit/crl/hbca.crl");
			// The file is deleted first, so that until searchCRL runs there is no CRL and the
			// revoked certificate still validates.
			crlFile.delete();
			Properties p = new Properties();
			p.setProperty("cert.crl.file", crlFile.getPath());
			p.setProperty("cert.crl.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/hbca.crl");
			SignToolKit.init(p);

			SignatureValidateResult r = SignToolKit.verifyRequest(request(form("merchant", "pay 12", PARAMS)));
			assertEquals("pay 12", r.getPlainMessage());
			assertEquals(cert("merchant"), r.getCertificate());
			// no CRL yet: the revoked certificate still passes
			assertNotNull(SignToolKit.validateCert(cert("revoked")));
			// a signature made over other content
			Map<String, String> tampered = form("merchant", "pay 12", PARAMS);
			tampered.put("_plainmessage", "pay 99");
			assertEquals(SecurityErrorCode.INVALID_SIGNATURE, code(request(tampered)));

			// searchCRL fetches cert.crl.url and writes the bytes to cert.crl.file; after it, a
			// form signed with the revoked certificate fails with CERT_REVOKED.
			SignToolKit.searchCRL();
			assertArrayEquals(crl, Files.readAllBytes(crlFile.toPath()));
			assertEquals(SecurityErrorCode.CERT_REVOKED, code(request(form("revoked", "pay", ""))));
			// a refresh that answers 404 keeps the file and its CRL
			p.setProperty("cert.crl.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing");
			SignToolKit.searchCRL();
			assertArrayEquals(crl, Files.readAllBytes(crlFile.toPath()));

			// a CRL file that holds no CRL stops init; no CRL file at all is allowed
			p.setProperty("cert.crl.file", TestPki.DIR + "merchant.cer");
			try {
				SignToolKit.init(p);
				fail("a corrupt CRL file was accepted");
			} catch (SecurityException e) {
				assertEquals(SecurityErrorCode.INVALID_CRL_FILE, e.getErrorCode());
			}
			// Empty properties, with no CRL file named, must initialise without error.
			SignToolKit.init(new Properties());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void validatorWithDefaultParameters() throws Exception {
		SignatureValidateResult r = SignatureValidator.verifyRequest(request(form("hkuser", "pay 12", PARAMS)));
		assertEquals("pay", r.getFormId());
		assertEquals("A1234567", r.getHkid());
		assertEquals("127.0.0.1", r.getProxyIp());
		assertEquals(Integer.valueOf(12), r.getParameterAsInteger("amount"));
		assertEquals(Double.valueOf(3.5), r.getParameterAsDouble("price"));
		assertEquals(java.sql.Date.valueOf("2026-12-17"), r.getParameterAsDate("day"));
		assertArrayEquals(new String[] { "a", "b" }, r.getParameterValues("item"));
		assertEquals("你好", r.getParameter("note"));
		// Six counts every value, so item is counted twice among five distinct keys; item's values
		// are not numbers, so the integer getter gives null.
		assertEquals(6, r.length());
		assertNull(r.getParameterAsInteger("item"));

		Map<String, String[]> map = new HashMap<String, String[]>();
		// verifyRequestMap takes the servlet parameter-map shape, so each field becomes a
		// one-element array.
		for (Map.Entry<String, String> e : form("gduser", "pay", "a=1").entrySet()) {
			map.put(e.getKey(), new String[] { e.getValue() });
		}
		assertEquals("1", SignatureValidator.verifyRequestMap(map).getParameter("a"));
		// the default parameters hold HBCA's CRL
		map.put("_certificate", new String[] { CertUtil.encode(cert("revoked")) });
		try {
			SignatureValidator.verifyRequestMap(map);
			fail("revoked certificate accepted");
		} catch (SecurityException e) {
			assertEquals(SecurityErrorCode.CERT_REVOKED, e.getErrorCode());
		}
	}

	@Test
	public void defaultParametersRefreshWhileAnotherThreadChecks() throws Exception {
		// One thread keeps calling getDefault while this one iterates the CRLs of the instance it
		// got, for one second, yielding between elements so the two threads interleave; each pass
		// must see at least one CRL and no exception.
		final AtomicBoolean stop = new AtomicBoolean();
		Thread refresher = new Thread() {
			public void run() {
				while (!stop.get()) {
					SecurityVerifyParameters.getDefault();
				}
			}
		};
		refresher.start();
		try {
			long end = System.currentTimeMillis() + 1000;
			while (System.currentTimeMillis() < end) {
				int n = 0;
				for (CRL crl : SecurityVerifyParameters.getDefault().getCrls()) {
					n++;
					Thread.yield();
				}
				assertTrue(n > 0);
			}
		} finally {
			stop.set(true);
			refresher.join();
		}
	}
}
