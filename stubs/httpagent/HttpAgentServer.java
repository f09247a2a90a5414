/*
 * Stand-in for the CAs' HTTP agent server, which these machines cannot reach. A small working
 * replacement, written from HttpAgentSearcher's calls, listening on loopback on a port the system
 * picks. It answers "?actionType=GET_CRL&issuer=X" with that issuer's CRL file, and
 * "?actionType=SEARCH_CERTS&issuer=X[&email=..][&cn=..]" with the issuer's certificate files that
 * match the e-mail address and the subject CN, one Base64 DER certificate per line. The files are
 * the ones its caller hands it.
 */
package httpagent;

import com.rennetix.common2.security.cert.CertUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpAgentServer {

	private final HttpServer server;
	private final Map<String, File> crls;
	private final Map<String, List<File>> certs;

	/**
	 * @param crls the CRL file of each issuer (abbreviated name)
	 * @param certs the certificate files (DER) of each issuer
	 */
	public HttpAgentServer(Map<String, File> crls, Map<String, List<File>> certs) throws IOException {
		this.crls = crls;
		this.certs = certs;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** The value for rennetix.common.security.httpagent.url. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/agent";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "utf-8"));
			}
		}
		String issuer = query.get("issuer");
		byte[] body = null;
		try {
			if ("GET_CRL".equals(query.get("actionType")) && crls.containsKey(issuer)) {
				body = Files.readAllBytes(crls.get(issuer).toPath());
			} else if ("SEARCH_CERTS".equals(query.get("actionType"))) {
				StringBuilder sb = new StringBuilder();
				List<File> files = certs.containsKey(issuer) ? certs.get(issuer) : Collections.<File> emptyList();
				for (File f : files) {
					X509Certificate cert = CertUtil.decode(f);
					String email = query.get("email");
					String cn = query.get("cn");
					if ((email == null || CertUtil.getCertEmails(cert).contains(email))
							&& (cn == null || ("," + cert.getSubjectX500Principal().getName() + ",").contains(",CN=" + cn + ","))) {
						sb.append(CertUtil.encode(cert)).append('\n');
					}
				}
				body = sb.toString().getBytes("utf-8");
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
