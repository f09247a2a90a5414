/*
 * Runs the CA directory clients against local servers started once for the class: an in-memory
 * LDAP directory holding each CA's certificate and CRL entries, an HTTP server that always returns
 * the SZCA CRL, and an HttpAgentServer preloaded with an HBCA CRL and SZCA certificates. The code
 * under test learns these addresses only through system properties under the P prefix, so setup
 * snapshots the whole property set and teardown restores it. The tests share the servers, the CRL
 * cache files under target/crls and the unbind counter. Tests that switch a mode property set it
 * back to LDAP before returning, since the later tests expect LDAP.
 */
package com.rennetix.common2.security.cert;

import static com.rennetix.common2.TestPki.cert;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennetix.common2.TestPki;
import com.rennetix.common2.security.SecurityVerifyParameters;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import httpagent.HttpAgentServer;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.util.ConnectionPool;

/**
 * The CAs' directories on loopback: UnboundID's in-memory LDAP server with the entries each
 * searcher expects, an HTTP server for CRL downloads, and the HTTP agent stand-in.
 */
public class DirectoryTest {

	/**
	 * Prefix of every system property that configures the CAs' directories, modes and CRL cache
	 * files.
	 */
	private static final String P = "rennetix.common.security.";
	/**
	 * Property name segments for the four CAs; setup points each CA's certificate and CRL LDAP
	 * addresses at the one local server.
	 */
	private static final String[] CAS = { "hkpostca", "hbca", "szca", "gdca" };
	private static InMemoryDirectoryServer ldap;
	private static HttpServer http;
	private static HttpAgentServer agent;
	private static Properties saved;
	/** Unbind requests that the directory received: a searcher that closes its connection sends one. */
	private static final AtomicInteger unbinds = new AtomicInteger();

	/**
	 * attrs alternate attribute name and value: a String value is added as text, an Object[] made
	 * by file() as the raw bytes of that fixture file. An odd number of attrs throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Entry entry(String dn, Object... attrs) throws Exception {
		Entry e = new Entry(dn, new Attribute("objectClass", "top"));
		for (int i = 0; i < attrs.length; i += 2) {
			Object v = attrs[i + 1];
			if (v instanceof String) {
				e.addAttribute((String) attrs[i], (String) v);
			} else {
				e.addAttribute((String) attrs[i], Files.readAllBytes(TestPki.file((String) ((Object[]) v)[0]).toPath()));
			}
		}
		return e;
	}

	/**
	 * The wrapping lets entry tell a fixture file value from a plain string value.
	 */
	private static Object[] file(String name) {
		return new Object[] { name };
	}

	@BeforeClass
	public static void servers() throws Exception {
		// A clone rather than the live object, because the tests keep setting properties on the
		// live one.
		saved = (Properties) System.getProperties().clone();
		// Two base DNs, one per country branch; with the schema set to null, the server accepts
		// attributes such as jitencryptcert and the ";binary" names without any schema
		// definitions.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=HK", "c=CN");
		config.setSchema(null);
		// Counts access log records that mention UNBIND, which is how assertUnbindAfter sees a
		// searcher close its connection.
		config.setAccessLogHandler(new Handler() {
			public void publish(LogRecord r) {
				if (r.getMessage().contains("UNBIND")) {
					unbinds.incrementAndGet();
				}
			}

			public void flush() {
			}

			public void close() {
			}
		});
		ldap = new InMemoryDirectoryServer(config);
		// The organisational and personal branches each hold a Chan Tai Man entry with the same
		// mail, so one email search can return two certificates.
		String hkO = "o=Hongkong Post e-Cert (Organisational),c=HK";
		String hkP = "o=Hongkong Post e-Cert (Personal),c=HK";
		ldap.add(entry("c=HK"));
		ldap.add(entry(hkO));
		ldap.add(entry(hkP));
		ldap.add(entry("o=Hongkong Post e-Cert (Encipherment),c=HK"));
		ldap.add(entry("cn=Chan Tai Man," + hkO, "cn", "Chan Tai Man", "mail", "chan@example.hk", "userCertificate;binary", file("hkuser.cer")));
		ldap.add(entry("cn=Chan Tai Man," + hkP, "cn", "Chan Tai Man", "mail", "chan@example.hk", "userCertificate;binary", file("hkuser1.cer")));
		ldap.add(entry("o=Hongkong Post,c=HK"));
		ldap.add(entry("cn=Hongkong Post e-Cert CA 1 CRL1,o=Hongkong Post,c=HK", "certificateRevocationList;binary", file("hkpost.crl")));
		ldap.add(entry("c=CN"));
		// SZCA: encipherment certificates only
		ldap.add(entry("cn=Li Si,c=CN", "cn", "Li Si", "mail", "lisi@example.cn", "userCertificate;binary", file("szenc.cer")));
		ldap.add(entry("cn=Li Si 2,c=CN", "cn", "Li Si", "mail", "lisi@example.cn", "userCertificate;binary", file("szother.cer")));
		// Three entries share this mail, and one has no certificate at all; the SZCA search is
		// expected to return only szenc.
		ldap.add(entry("cn=Li Si 3,c=CN", "cn", "Li Si", "mail", "lisi@example.cn"));
		ldap.add(entry("ou=CRL,c=CN"));
		ldap.add(entry("cn=crl,ou=CRL,c=CN", "certificateRevocationList;binary", file("szca.crl")));
		// HBCA: the encryption certificate in jitencryptcert
		ldap.add(entry("cn=Pair,c=CN", "cn", "Pair", "mail", "pair@example.com", "userCertificate;binary", file("hbsign.cer"), "jitencryptcert", file("hbenc.cer")));
		ldap.add(entry("cn=crl,c=CN", "certificateRevocationList;binary", file("hbca.crl")));
		// GDCA
		ldap.add(entry("cn=Wang Wu,c=CN", "cn", "Wang Wu", "mail", "wangwu@example.cn", "userCertificate;binary", file("gduser.cer")));
		// Only the GDCA CRL entry carries the extra crlDistributionPoint object class.
		Entry gdCrl = entry("cn=gdca crl,c=CN", "certificateRevocationList;binary", file("gdca.crl"));
		gdCrl.addAttribute("objectClass", "crlDistributionPoint");
		ldap.add(gdCrl);
		ldap.startListening();
		// The port is read only after listening starts; setup sets no fixed port for the
		// directory.
		String url = "ldap://127.0.0.1:" + ldap.getListenPort();
		for (String ca : CAS) {
			System.setProperty(P + ca + ".ldap.certs.address", url);
			System.setProperty(P + ca + ".ldap.crl.address", url);
		}
		System.setProperty(P + "ldap.pool.port", "" + ldap.getListenPort());

		// Port 0 lets the system pick a free loopback port, and backlog 0 keeps the system
		// default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Every path returns the SZCA CRL; /slow first sleeps three seconds, well beyond
				// the 500 ms values the time-out test passes.
				if (ex.getRequestURI().getPath().equals("/slow")) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
				byte[] b = Files.readAllBytes(TestPki.file("szca.crl").toPath());
				ex.sendResponseHeaders(200, b.length);
				OutputStream os = ex.getResponseBody();
				os.write(b);
				ex.close();
			}
		});
		// With a cached thread pool, a request sleeping on /slow does not hold up the prompt
		// request that the time-out test sends right after it.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		// The agent serves the HBCA CRL and both SZCA certificate files, keyed by CA name.
		Map<String, File> crls = new HashMap<String, File>();
		crls.put("HBCA", TestPki.file("hbca.crl"));
		Map<String, List<File>> certs = new HashMap<String, List<File>>();
		certs.put("SZCA", Arrays.asList(TestPki.file("szenc.cer"), TestPki.file("szother.cer")));
		agent = new HttpAgentServer(crls, certs);
		System.setProperty(P + "httpagent.url", agent.getUrl());
	}

	@AfterClass
	public static void stop() {
		// true also closes connections still open.
		ldap.shutDown(true);
		http.stop(0);
		agent.stop();
		// Restores the snapshot, undoing every property the tests set, including the CRL cache
		// paths.
		System.setProperties(saved);
	}

	/**
	 * Both keywords go into the map even when null, so the CA receives an explicit null for the
	 * one a test leaves out.
	 */
	private static Collection<Certificate> search(CA ca, String email, String cn) throws Exception {
		Map<LdapSearchKeyWord, String> params = new HashMap<LdapSearchKeyWord, String>();
		params.put(LdapSearchKeyWord.Email, email);
		params.put(LdapSearchKeyWord.CN, cn);
		return ca.search(params);
	}

	/** Points the CA's CRL cache at a fresh file under target/, a copy of src when src is given. */
	private static File crlFile(String ca, String src) throws Exception {
		// The path is relative to the working directory, one file per CA name.
		File f = new File("target/crls/" + ca + ".crl");
		f.getParentFile().mkdirs();
		// Deleting first means that with src null there is no cached CRL, so the next getCRL has
		// to download.
		f.delete();
		if (src != null) {
			Files.copy(TestPki.file(src).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty(P + ca + ".crl.saveas", f.getPath());
		return f;
	}

	/** Waits up to two seconds for an unbind after the count given. */
	private static void assertUnbindAfter(int count) throws InterruptedException {
		// Polls every 50 ms for at most 40 rounds, so about two seconds, and stops as soon as the
		// count moves past the value given.
		for (int i = 0; i < 40 && unbinds.get() == count; i++) {
			Thread.sleep(50);
		}
		assertTrue("the searcher kept its connection", unbinds.get() > count);
	}

	@Test
	public void ldapSearchersFindCertificatesAndCrls() throws Exception {
		// The count is taken before each search so that only an unbind caused by that search
		// passes assertUnbindAfter.
		CA hk = CAManager.getCA(TestPki.HKPOST);
		int count = unbinds.get();
		// Both HK certificates come back, the personal one (hkuser1) first.
		assertEquals(Arrays.asList(cert("hkuser1"), cert("hkuser")), search(hk, "chan@example.hk", null));
		assertUnbindAfter(count);
		count = unbinds.get();
		assertEquals(Arrays.asList(cert("szenc")), search(CAManager.getCA(TestPki.SZCA), "lisi@example.cn", null));
		assertUnbindAfter(count);
		// HBCA matches a GBK-escaped substring of the CN and reads both attributes
		assertTrue(search(CAManager.getCA(TestPki.HBCA), null, "ai").containsAll(Arrays.asList(cert("hbsign"), cert("hbenc"))));
		assertEquals(Arrays.asList(cert("gduser")), search(CAManager.getCA(TestPki.GDCA), "wangwu@example.cn", "Wang Wu"));
		// A CN of only spaces gives an empty result.
		assertTrue(search(hk, null, "  ").isEmpty());

		// Each row holds the property segment, the CA identifier from TestPki and the base name of
		// the CRL fixture.
		String[][] cas = { { "hkpostca", TestPki.HKPOST, "hkpost" }, { "szca", TestPki.SZCA, "szca" }, { "hbca", TestPki.HBCA, "hbca" }, { "gdca", TestPki.GDCA, "gdca" } };
		for (String[] ca : cas) {
			File f = crlFile(ca[0], null);
			count = unbinds.get();
			// With the cache file deleted, getCRL(..., false) fetches the CRL from the directory
			// and writes it byte for byte to the saveas path.
			assertEquals(TestPki.crl(ca[2]), CAManager.getCRL(ca[1], false));
			assertArrayEquals(Files.readAllBytes(TestPki.file(ca[2] + ".crl").toPath()), Files.readAllBytes(f.toPath()));
			// The unbind is checked for every CA here except GDCA.
			if (!ca[0].equals("gdca")) {
				assertUnbindAfter(count);
			}
		}
	}

	@Test
	public void failedLdapConnectGoesBackToThePool() throws Exception {
		ConnectionPool pool = ConnectLDAP.getConnectionPool();
		// A connection that is taken and closed goes back into the pool, so the same object can be
		// handed out again.
		LDAPConnection first = pool.getConnection();
		pool.close(first);
		try {
			// Nothing listens on loopback port 1, so the connect fails; the pool must then still
			// hand out the same connection, as the assertSame below checks.
			ConnectLDAP.getConnection("ldap://127.0.0.1:1");
			fail("connected to a closed port");
		} catch (LDAPException e) {
		}
		LDAPConnection again = pool.getConnection();
		pool.close(again);
		assertSame(first, again);
	}

	@Test
	public void caChecksCertificatesAgainstItsCrl() throws Exception {
		// Prefilled cache files make the checks read local CRLs instead of downloading.
		crlFile("hbca", "hbca.crl");
		crlFile("gdca", "gdca.crl");
		CA hbca = CAManager.getCA(TestPki.HBCA);
		CA gdca = CAManager.getCA(TestPki.GDCA);
		// An unrevoked certificate passes silently; a revoked one throws GeneralSecurityException.
		hbca.checkCertificate(cert("merchant"));
		try {
			hbca.checkCertificate(cert("revoked"));
			fail("revoked certificate passed");
		} catch (GeneralSecurityException e) {
		}
		gdca.checkCertificate(cert("gduser"));
		// GDCA keeps the CRL it read; HBCA reads the file again on every check
		Files.write(new File("target/crls/hbca.crl").toPath(), "garbage".getBytes());
		Files.write(new File("target/crls/gdca.crl").toPath(), "garbage".getBytes());
		gdca.checkCertificate(cert("gduser"));
		try {
			hbca.checkCertificate(cert("merchant"));
			fail("an unreadable CRL file was accepted");
		} catch (GeneralSecurityException e) {
		}
		// a present file is read, not downloaded
		crlFile("szca", "hbca.crl");
		// The SZCA cache file holds the HBCA CRL: without forcing, getCRL returns whatever the
		// file holds, while true fetches the directory's SZCA CRL.
		assertEquals(TestPki.crl("hbca"), CAManager.getCRL(TestPki.SZCA, false));
		assertEquals(TestPki.crl("szca"), CAManager.getCRL(TestPki.SZCA, true));
	}

	@Test
	public void searcherUtilModesInOrder() throws Exception {
		CA szca = CAManager.getCA(TestPki.SZCA);
		String port = "http://127.0.0.1:" + http.getAddress().getPort();
		// The modes are listed in the order they are tried.
		System.setProperty(P + "szca.crl.downloadmode", "HTTP,LDAP");
		// no URL: HTTP fails, LDAP answers
		System.clearProperty(P + "szca.http.crl.url");
		assertArrayEquals(Files.readAllBytes(TestPki.file("szca.crl").toPath()), new SearcherUtil().searchCRL(szca));
		System.setProperty(P + "szca.crl.downloadmode", "HTTP");
		System.setProperty(P + "szca.http.crl.url", port + "/szca.crl");
		assertArrayEquals(Files.readAllBytes(TestPki.file("szca.crl").toPath()), new SearcherUtil().searchCRL(szca));

		System.setProperty(P + "szca.http.crl.url", port + "/slow");
		// The bound of 2500 ms sits below the server's 3000 ms sleep, so passing shows the 500 ms
		// values cut the request short.
		long start = System.currentTimeMillis();
		try {
			new SearcherUtil(500, 500).searchCRL(szca);
			fail("no time-out");
		} catch (IOException e) {
			assertTrue(System.currentTimeMillis() - start < 2500);
		}
		// the timed-out request was aborted, so a prompt one right after it is answered in time
		System.setProperty(P + "szca.http.crl.url", port + "/szca.crl");
		assertArrayEquals(Files.readAllBytes(TestPki.file("szca.crl").toPath()), new SearcherUtil(500, 500).searchCRL(szca));

		// An unknown mode name throws IllegalArgumentException instead of being skipped.
		System.setProperty(P + "szca.crl.downloadmode", "FTP");
		try {
			new SearcherUtil().searchCRL(szca);
			fail("unknown mode accepted");
		} catch (IllegalArgumentException e) {
		}
		System.setProperty(P + "szca.crl.downloadmode", "LDAP");

		// a directory entry without the CRL gives no answer, and the cached file stays
		ldap.delete("cn=crl,ou=CRL,c=CN");
		ldap.add(entry("cn=crl,ou=CRL,c=CN"));
		File f = crlFile("szca", "szca.crl");
		try {
			CAManager.getCRL(TestPki.SZCA, true);
			fail("an answer without a CRL");
		} catch (IOException e) {
		} finally {
			ldap.delete("cn=crl,ou=CRL,c=CN");
			ldap.add(entry("cn=crl,ou=CRL,c=CN", "certificateRevocationList;binary", file("szca.crl")));
		}
		// The failed download left the cached file exactly as it was copied in.
		assertArrayEquals(Files.readAllBytes(TestPki.file("szca.crl").toPath()), Files.readAllBytes(f.toPath()));
	}

	@Test
	public void httpAgentServesCrlsAndCertificates() throws Exception {
		// The cache file is removed first, so the agent download is what creates it.
		System.setProperty(P + "hbca.crl.downloadmode", "HTTP_AGENT");
		File f = crlFile("hbca", null);
		assertEquals(TestPki.crl("hbca"), CAManager.getCRL(TestPki.HBCA, true));
		assertTrue(f.exists());
		System.setProperty(P + "hbca.crl.downloadmode", "LDAP");

		System.setProperty(P + "szca.certs.searchmode", "HTTP_AGENT");
		CA szca = CAManager.getCA(TestPki.SZCA);
		assertEquals(Arrays.asList(cert("szenc")), search(szca, "lisi@example.cn", null));
		// An email the agent has no certificate for gives an empty list, not an exception.
		assertEquals(Collections.emptyList(), search(szca, "nobody@example.cn", null));
		// A CN search through the agent also returns only szenc, although the agent holds szother
		// as well.
		assertEquals(Arrays.asList(cert("szenc")), search(szca, null, "Li Si"));
		System.setProperty(P + "szca.certs.searchmode", "LDAP");
	}

	@Test
	public void defaultParametersCarryEachTrustedCasCrl() throws Exception {
		for (String ca : CAS) {
			// Only hkpostca's fixture name differs from its property segment.
			crlFile(ca, ca.equals("hkpostca") ? "hkpost.crl" : ca + ".crl");
		}
		List<CRL> crls = SecurityVerifyParameters.getDefault().getCrls();
		// One CRL per CA in CAS, each read from its cache file.
		assertEquals(4, crls.size());
		assertTrue(crls.contains(TestPki.crl("hbca")));
		assertTrue(SecurityVerifyParameters.getDefault().isRevocationEnabled());
	}
}
