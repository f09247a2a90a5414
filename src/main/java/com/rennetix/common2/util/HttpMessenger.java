/*
 * Sends multipart POST and plain GET requests through one lazily built Apache HttpClient, and
 * reads responses back as strings, files or a download file name. Callers queue fields and files,
 * and set the address, user agent and cookie before calling post or get; post first flattens the
 * queued maps into the shared multipart entity. The first request creates the client, picks a
 * reachable proxy for its URL and, for https, registers a trust-store-based socket factory, and
 * later requests reuse that client. Each request goes through doTryAuthentication, which retries
 * on 401 or 407 with cached credentials and records the outcome per scope.
 */
package com.rennetix.common2.util;

import com.rennetix.common2.proxy.CredentialsCacheProvider;
import com.rennetix.common2.proxy.ProxyUtil;
import com.rennetix.common2.security.keystore.KeyStoreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMessenger {

	/**
	 * Keyed by form field name, so a second file or value under the same name replaces the first;
	 * nothing reaches the body until finalizeMessage copies the entries into reqEntity.
	 */
	protected Map<String, File> files = new HashMap<String, File>();
	protected Map<String, String> params = new HashMap<String, String>();
	/**
	 * finalizeMessage appends to this entity on every post, and only clear() replaces it with an
	 * empty one.
	 */
	protected MultipartEntity reqEntity = new MultipartEntity();
	protected String postAddress = "";
	protected String cookie = "";
	protected String userAgent = "";

	/**
	 * Hold the latest requests so close() can abort them, including from another thread.
	 */
	protected HttpPost httppost = null;
	protected HttpGet httpget = null;
	/**
	 * Created on the first post or get and kept afterwards, so the proxy, cookie policy and SSL
	 * registration set up then apply to every later request.
	 */
	protected DefaultHttpClient httpclient = null;
	/**
	 * Set once the https scheme is registered on httpclient, so the socket factory is built at
	 * most once per messenger.
	 */
	protected boolean sslRegistered = false;

	boolean closed = false;

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Once set, closed is never reset: post and get then throw, and doTryAuthentication returns
	 * null.
	 */
	public void close() {
		closed = true;
		if (this.httppost != null) {
			this.httppost.abort();
		}
		if (this.httpget != null) {
			this.httpget.abort();
		}
	}

	public void addParameter(String key, String value) {
		this.params.put(key, value);
	}

	public Map<String, String> getParameter() {
		// Returns a shallow copy, so callers can change the returned map without affecting the
		// parameters that will be sent.
		return (Map<String, String>) ((HashMap) this.params).clone();
	}

	public void addFile(File file) {
		// The file's own name becomes the field name, so two files with the same name from
		// different folders keep only the later one.
		this.files.put(file.getName(), file);
	}

	public void addFile(String fieldName, File file) {
		this.files.put(fieldName, file);
	}

	public void setPostAddress(String postUrl) {
		this.postAddress = postUrl;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void clear() {
		this.reqEntity = new MultipartEntity();
		files.clear();
		params.clear();
	}

	/**
	 * Parts are added in HashMap key order, not in the order they were queued; text values are
	 * encoded as UTF-8.
	 */
	protected void finalizeMessage() {
		Set<String> set = this.files.keySet();
		for (String key : set) {
			this.reqEntity.addPart(key, new FileBody(this.files.get(key)));
		}
		Set<String> set2 = this.params.keySet();
		for (String key : set2) {
			try {
				this.reqEntity
						.addPart(key, new StringBody(this.params.get(key),
								Charset.forName("utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a proxy with an InetSocketAddress is applied; when selectProxy finds none, the client
	 * keeps its default route and connects directly.
	 */
	protected void initProxy(DefaultHttpClient httpclient, String url)
			throws Exception {
		Collection<Proxy> proxys = ProxyUtil.getProxy(url);
		Proxy p = selectProxy(proxys);

		if (p != null && (p.address() instanceof InetSocketAddress)) {

			InetSocketAddress address = (InetSocketAddress) p.address();

			String ip = address.getAddress().getHostAddress();

			if (ip == null) {
				ip = address.getAddress().getHostName();
			}
			int port = address.getPort();
			HttpHost pxy = new HttpHost(ip, port);
			// Set on the client's parameters, so the proxy chosen for this first URL is used for
			// all later requests from the same client.
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					pxy);

		}

	}

	/**
	 * Returns the first non-direct proxy, in collection order, that accepts a TCP connection
	 * within 20 seconds; DIRECT entries are skipped, failures are logged before the next is tried,
	 * and null means none answered. Example: [DIRECT, HTTP a:8080 down, HTTP b:3128 up] gives the
	 * b proxy after up to 20 s spent on a.
	 */
	public static Proxy selectProxy(Collection<Proxy> proxys) {

		if (proxys == null) {
			throw new IllegalArgumentException(
					"Proxy collection may not be null.");
		}

		for (Proxy p : proxys) {
			if (p.type() == Proxy.Type.DIRECT) {
				continue;
			}
			SocketAddress address = p.address();

			try {
				Socket so = new Socket();
				so.connect(address, 20000);
				if (!so.isConnected())
					continue;
				so.close();
				return p;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Static, so authenticated requests from all HttpMessenger instances in the JVM run one at a
	 * time.
	 */
	private static final Integer LOCK = 0;

	/**
	 * While the answer is 401 or 407 and the credentials cache has credentials for the challenged
	 * scope, installs them on the client and sends again, at most tryTimes extra times. With
	 * tryTimes 3 the request runs at most 4 times: after the fourth execute tryCount equals 3 and
	 * the loop ends without checking the status.
	 */
	protected HttpResponse doTryAuthentication(DefaultHttpClient httpclient,
			HttpUriRequest request, HttpContext context, int tryTimes)
			throws Exception {

		synchronized (LOCK) {
			if (this.isClosed()) {
				return null;
			}
			HttpResponse response = null;
			int tryCount = 0;
			CredentialsCacheProvider provider = CredentialsCacheProvider
					.getInstance();
			AuthState finalAuthState = null;
			while (true) {

				response = httpclient.execute(request, context);
				// The response of the last permitted attempt is returned as is, without inspecting
				// it or reading its body.
				if (tryCount == tryTimes) {
					break;
				}
				int sc = response.getStatusLine().getStatusCode();

				AuthState authState = null;
				// The auth state of the challenged side tells which scope the credentials must
				// match; finalAuthState keeps it past the loop for the cache update.
				if (sc == HttpStatus.SC_UNAUTHORIZED) {
					authState = (AuthState) context
							.getAttribute(ClientContext.TARGET_AUTH_STATE);
					finalAuthState = authState;
				}
				if (sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
					authState = (AuthState) context
							.getAttribute(ClientContext.PROXY_AUTH_STATE);
					finalAuthState = authState;
				}

				if (sc == HttpStatus.SC_UNAUTHORIZED || sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
					// Reading the rejected body to the end frees the connection so the next
					// execute can use it.
					response.getEntity().consumeContent();
				}

				// Any status other than 401 or 407 leaves authState null and ends the loop with
				// that response.
				if (authState == null) {
					break;
				}

				AuthScope authScope = authState.getAuthScope();
				Credentials creds = provider.getCredentials(authScope);
				// No cached credentials for the scope: the challenge response itself is returned
				// to the caller.
				if (creds == null) {
					break;
				}
				httpclient.getCredentialsProvider().setCredentials(authScope,
						creds);

				tryCount++;
			}

			// Runs only if a challenge was seen: a still-rejected final response stores the ERROR
			// marker for the scope, otherwise the credentials the client now holds for it are
			// stored.
			if (finalAuthState != null) {
				int sc = response.getStatusLine().getStatusCode();
				AuthScope authScope = finalAuthState.getAuthScope();
				if (sc == HttpStatus.SC_UNAUTHORIZED || sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
					provider.rememberCredentials(authScope,
							CredentialsCacheProvider.ERROR);
				} else {
					provider.rememberCredentials(
							authScope,
							httpclient.getCredentialsProvider().getCredentials(
									authScope));
				}
			}

			return response;
		}
	}

	/**
	 * Throws once closed; otherwise sends the queued fields and files to postAddress with the
	 * optional User-Agent and Cookie headers, retrying on authentication challenges up to 3 times.
	 */
	public HttpResponse post() throws Exception {
		if (this.isClosed()) {
			throw new RuntimeException(" HttpClient closed already! ");
		}
		finalizeMessage();
		httppost = new HttpPost(this.postAddress);
		httppost.setEntity(reqEntity);

		if (!this.userAgent.equals("")) {
			httppost.setHeader("User-Agent", userAgent);
		}
		if (!this.cookie.equals("")) {
			httppost.setHeader("Cookie", cookie);
		}

		// Only the first request configures the client, with browser-compatible cookie handling
		// and a proxy chosen for this address.
		if (httpclient == null) {
			httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);

			initProxy(httpclient, this.postAddress);
		}

		// Checked per request, but registerSSLSocketFactory does its work only once per client.
		if (httppost.getURI().getScheme().equalsIgnoreCase("https")) {
			registerSSLSocketFactory();
		}

		// A fresh context per request keeps auth state from one call out of the next.
		HttpContext localContext = new BasicHttpContext();
		return doTryAuthentication(httpclient, httppost,
				localContext, 3);
	}

	/**
	 * Any failure after the closed check is logged and rethrown as a RuntimeException that wraps
	 * the cause.
	 */
	public HttpResponse get(String url) throws Exception {
		if (this.isClosed()) {
			throw new RuntimeException(" HttpClient closed already! ");
		}
		try {
			if (httpclient == null) {
				// A client first created here gets only the proxy setting; the cookie policy is
				// applied only when post creates the client.
				httpclient = new DefaultHttpClient();

				initProxy(httpclient, url);
			}
			HttpContext localContext = new BasicHttpContext();
			httpget = new HttpGet(url);

			if (!this.userAgent.equals("")) {
				httpget.setHeader("User-Agent", userAgent);
			}
			if (!this.cookie.equals("")) {
				httpget.setHeader("Cookie", cookie);
			}

			if (httpget.getURI().getScheme().equalsIgnoreCase("https")) {
				registerSSLSocketFactory();
			}

			return doTryAuthentication(httpclient, httpget,
					localContext, 3);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Http Messenger get fail : "
					+ e.getMessage(), e);
		}

	}

	/**
	 * Registers an https scheme on port 443 whose sockets check server certificates against
	 * KeyStoreUtil's default trust store and match host names by the browser-compatible rule; it
	 * does nothing before the client exists or after the first registration.
	 */
	private void registerSSLSocketFactory() throws NoSuchAlgorithmException,
			KeyManagementException, KeyManagementException, KeyStoreException,
			UnrecoverableKeyException {
		if (sslRegistered || httpclient == null) {
			return;
		}
		KeyStore ks = KeyStoreUtil.getDefaultTrustKeyStore();
		SSLSocketFactory factory = new SSLSocketFactory(ks);
		factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		Scheme sch = new Scheme("https", 443, factory);

		httpclient.getConnectionManager().getSchemeRegistry().register(sch);
		sslRegistered = true;
	}

	/**
	 * Reads the whole entity into a String using the entity's declared charset; any failure is
	 * logged and rethrown unchecked.
	 */
	public String parseResponse(HttpResponse response) {
		try {
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Parse response to string fail!", e);
		}

	}

	/**
	 * Downloads fileUrl with get and copies the body to savePath in 10 KB chunks, replacing any
	 * existing file; with no entity no file is created. Both streams are closed in finally, and
	 * any error becomes a RuntimeException.
	 */
	public void getFile(String fileUrl, String savePath) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			HttpResponse response = get(fileUrl);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				is = entity.getContent();
				fos = new FileOutputStream(new File(savePath));
				byte[] buffer = new byte[10240];
				int len = -1;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Http Messenger get file fail : "
					+ e.getMessage(), e);
		} finally {
			IOUtil.close(is);
			IOUtil.close(fos);
		}

	}

	/**
	 * get already turns its own failures into RuntimeException, so only the string conversion is
	 * wrapped here.
	 */
	public String getString(String requestUrl) throws Exception {
		HttpResponse response = get(requestUrl);
		HttpEntity entity = response.getEntity();
		try {
			return EntityUtils.toString(entity);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(
					"Http Messenger parse entity to string fail : "
							+ e.getMessage(), e);
		}
	}

	/**
	 * Returns the quoted value of the first parameter after the type, e.g. attachment;
	 * filename="a.txt" gives a.txt (quotes at 10 and 16 of the second piece); without a pair of
	 * quotes the text after "=" is kept, so filename=a.txt gives a.txt. The type must match
	 * exactly, with no spaces around it.
	 */
	public String getFileNameInResponse(HttpResponse rsp) {
		// When the response carries several Content-Disposition headers, the last one is used.
		Header header = rsp.getLastHeader("Content-Disposition");
		if (header == null) {
			return null;
		}
		String disposition = header.getValue();
		String[] parts = disposition.split(";");
		// a disposition without parameters carries no file name
		if (parts.length < 2) {
			return null;
		}
		if (parts[0].equalsIgnoreCase("inline")
				|| parts[0].equalsIgnoreCase("attachment")) {
			int firstQuote = parts[1].indexOf("\"");
			int lastQuote = parts[1].lastIndexOf("\"");
			// Equal indices mean no quote (both -1) or a single one, so filename="a.txt with one
			// quote yields "a.txt with the quote kept.
			if (firstQuote == lastQuote) {
				return parts[1].substring(parts[1].indexOf("=") + 1).trim();
			}
			return parts[1].substring(firstQuote + 1, lastQuote);
		}
		return null;
	}

	/**
	 * Posts an empty multipart body to a fixed https address and prints the status line, every
	 * header and the body.
	 */
	public static void main(String[] args) throws Exception {

		try {
			HttpMessenger msn = new HttpMessenger();
			msn.setPostAddress("https://203.0.113.10/mail3/roundcube/ecmail_encrypt.php");

			HttpResponse response = msn.post();

			if (response.getEntity() != null) {
				System.out.println("----------------------------------------");
				System.out.println(response.getStatusLine());

				Header[] headers = response.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					System.out.println(headers[i]);
				}

				System.out.println("----------------------------------------");

				if (response.getEntity() != null) {
					System.out.println(EntityUtils
							.toString(response.getEntity()));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
