/*
 * Fetches a CA's CRL or searches its certificates by trying, in a configured order, one connection
 * type after another until one succeeds. The order comes from a per-CA property, and HTTP is
 * dropped for certificate searches. Each attempt builds a searcher or fetcher on its own thread
 * while the calling thread polls for a result or a timeout. A failed or timed-out attempt is
 * printed and the next type is tried.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.IOUtil;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class SearcherUtil {
	/**
	 * Both timeouts are in milliseconds, default to 20000, and each limits one connection-type
	 * attempt, not the whole sequence.
	 */
	private int crlTimeOut = 20000;

	private int certsTimeOut = 20000;

	/**
	 * The certificate timeout comes first, the CRL timeout second.
	 */
	public SearcherUtil(int certsTimeout, int crlTimeout) {
		this.crlTimeOut = crlTimeout;
		this.certsTimeOut = certsTimeout;
	}

	public SearcherUtil() {

	}

	/**
	 * Reads a comma-separated list of ConnectionType names. The LinkedHashSet keeps the first
	 * occurrence and drops repeats, so "LDAP,HTTP,LDAP" gives [LDAP, HTTP].
	 */
	private static ConnectionType[] getConnectionTypeFromProperties(CA ca, boolean forCrl) {
		ConnectionType[] result = new ConnectionType[0];
		Set<ConnectionType> orderedTypes = new LinkedHashSet<ConnectionType>();
		if (forCrl) {
			String order = IOUtil.getProperty("rennetix.common.security."+ca.getAbbreviateName().toLowerCase()+".crl.downloadmode");
			// Tokens are not trimmed, so "LDAP, HTTP" passes " HTTP" to valueOf, which throws
			// IllegalArgumentException.
			StringTokenizer st = new StringTokenizer(order, ",");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				orderedTypes.add(ConnectionType.valueOf(s));
			}
		} else {
			String order = IOUtil.getProperty("rennetix.common.security."+ca.getAbbreviateName().toLowerCase()+".certs.searchmode");
			StringTokenizer st = new StringTokenizer(order, ",");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				orderedTypes.add(ConnectionType.valueOf(s));
			}
		}
		return orderedTypes.toArray(result);
	}
	  
	private static ConnectionType[] getConnectionType(CA ca, boolean forCrl) {
		ConnectionType[] defaultTypes = getConnectionTypeFromProperties(ca, forCrl);

		Set<ConnectionType> orderedTypes = new LinkedHashSet<ConnectionType>();
		ConnectionType[] types = new ConnectionType[0];

		// Order is kept. For a certificate search, "HTTP,LDAP" becomes [LDAP].
		orderedTypes.addAll(Arrays.asList(defaultTypes));

		// HTTP is only used for CRL downloads, never for certificate searches
		if (!forCrl) {
			orderedTypes.remove(ConnectionType.HTTP);
		}

		return orderedTypes.toArray(types);
	}

	/**
	 * Searches for a CRL of a certain Certificate Authority, trying the
	 * connection types configured in that CA's properties in order.
	 * 
	 * @param ca
	 * @return a byte array representing the certificate revocation list
	 * @throws IOException
	 */
	public byte[] searchCRL(CA ca) throws IOException {
		// The first type that returns a CRL wins. If no types are configured, the loop is skipped
		// and the IOException follows.
		ConnectionType[] types = getConnectionType(ca, true);
		for (int i = 0; i < types.length; i++) {
			try {
				return searchCRL(ca, types[i], this.crlTimeOut);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		throw new IOException("network problem");
	}

	public Collection<Certificate> searchCerts(Map<LdapSearchKeyWord, String> params, CA ca) {
		List<Certificate> certs = new ArrayList<Certificate>();
		ConnectionType[] types = getConnectionType(ca, false);
		for (int i = 0; i < types.length; i++) {
			try {
				certs = search(params, ca, types[i], this.certsTimeOut);
				return certs;
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		return certs;
	}

	/**
	 * Runs the search on its own thread and polls every 50 ms. The timeout clock starts at the
	 * call, then restarts once the searcher is built, so building it is not counted against the
	 * search. The thread closes its searcher when it ends; a timeout closes the searcher but does
	 * not stop the thread.
	 */
	private static List<Certificate> search(final Map<LdapSearchKeyWord, String> params,
			final CA ca, final ConnectionType type, final int timeoutMillis)
			throws Exception {
		// The one-element arrays are the only channel from the worker thread back to this method.
		// timeArray[0] stays 0 until the searcher has been built.
		final Object[] outcome = new Object[1];
		final long[] timeArray = new long[2];
		final CertSearcher[] searchers = new CertSearcher[1];

		new Thread() {
			public void run() {
				try {
					searchers[0] = getCertSearcher(ca, type);
					timeArray[0] = System.currentTimeMillis();
					outcome[0] = search(searchers[0], params);
				} catch (Exception exp) {
					outcome[0] = exp;
				} finally {
					if (searchers[0] != null)
						searchers[0].close();
				}
			}
		}.start();
		long time = System.currentTimeMillis();
		for (;;) {
			if (outcome[0] != null) {
				if (outcome[0] instanceof Exception) {
					throw (Exception) outcome[0];
				}
				return (List<Certificate>) outcome[0];
			}
			long oldTime = 0;
			// The clock restarts once the searcher exists. With a 20000 ms timeout and a searcher
			// that takes 5000 ms to build, the wait can reach 25000 ms.
			if (timeArray[0] == 0) {
				oldTime = time;
			} else {
				oldTime = timeArray[0];
			}
			if (System.currentTimeMillis() - oldTime >= timeoutMillis) {
				// This closes the searcher from the polling thread while the worker may still be
				// using it.
				if (searchers[0] != null)
					searchers[0].close();
				throw new Exception(type.toString() + " searchmail "
						+ ca.getAbbreviateName() + " time out");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * The collection returned is whatever the searcher exposes after searchCerts. For
	 * SZCALdapSearcher, that is its own allCerts list.
	 */
	private static Collection<Certificate> search(final CertSearcher searcher,
			Map<LdapSearchKeyWord, String> params) throws Exception {
		searcher.searchCerts(params);
		return searcher.getSearchResult();
	}

	/**
	 * Same polling scheme as the certificate search, but the worker also prints any exception
	 * before handing it back.
	 */
	private byte[] searchCRL(final CA ca, final ConnectionType type,
			final int timeoutMillis) throws Exception {
		final Object[] outcome = new Object[1];
		final long[] timeArray = new long[2];
		final CrlFetcher[] searchers = new CrlFetcher[1];
		new Thread() {
			public void run() {
				try {
					searchers[0] = getCrlFetcher(ca, type);
					timeArray[0] = System.currentTimeMillis();
					outcome[0] = fetchCRL(searchers[0]);
				} catch (Exception exp) {
					exp.printStackTrace();
					outcome[0] = exp;
				} finally {
					if (searchers[0] != null)
						searchers[0].close();
				}
			}
		}.start();

		long time = System.currentTimeMillis();
		for (;;) {
			if (outcome[0] != null) {
				if (outcome[0] instanceof Exception) {
					throw (Exception) outcome[0];
				}
				return (byte[]) outcome[0];
			}
			long oldTime = 0;
			if (timeArray[0] == 0) {
				oldTime = time;
			} else {
				oldTime = timeArray[0];
			}
			if (System.currentTimeMillis() - oldTime >= timeoutMillis) {
				if (searchers[0] != null)
					searchers[0].close();
				throw new Exception("time out");
			}
			Thread.sleep(50);
		}
	}

	private static CrlFetcher getCrlFetcher(CA ca, ConnectionType type) throws Exception {
				// HTTP_AGENT returns HttpAgentSearcher here too, so one class serves both CRL
				// fetching and certificate searching.
				switch(type){
					case HTTP:
						return new CrlHttpFetcher(ca);
					case HTTP_AGENT:
						return new HttpAgentSearcher(ca);
					case LDAP:
					// Any other CA ends in the exception below.
					if (ca instanceof HKPostCA) {
							return new HKPostLdapSearcher(ca);
						}else if(ca instanceof SZCA){
							return new SZCALdapSearcher(ca);
						} else if(ca instanceof HBCA){
							return new HBCALdapSearcher(ca);
						} else if(ca instanceof GDCA){
							return new GDCALdapSearcher(ca);
						}
				}
				throw new Exception(" unknown ca or type! ");
	}

	private static CertSearcher getCertSearcher(CA ca, ConnectionType type) throws Exception {
		// Only LDAP and HTTP_AGENT are handled. HTTP, or LDAP with a CA outside the four listed,
		// breaks out to the exception below.
		switch (type) {
		case LDAP:
			if (ca instanceof HKPostCA) {
				return new HKPostLdapSearcher(ca);
			} else if(ca instanceof SZCA){
				return new SZCALdapSearcher(ca);
			}else if(ca instanceof HBCA){
				return new HBCALdapSearcher(ca);
			}else if(ca instanceof GDCA){
				return new GDCALdapSearcher(ca);
			}
			break;
		case HTTP_AGENT:
			return new HttpAgentSearcher(ca);
		}
		throw new Exception(" unknown ca or type! ");
	}

	/**
	 * Wrapped as a separate step so the worker thread in searchCRL calls it after the fetcher is
	 * built and timeArray[0] is set.
	 */
	private static byte[] fetchCRL(CrlFetcher fetcher) throws Exception {
		return fetcher.getCRL();
	}

	

}
