/*
 * Tests ProxyUtil, ProxyOutput and the proxy credential dialog. Proxy choice is checked from the
 * standard http.proxy properties, from a proxy line set into ProxyUtil's private innerProxy field,
 * from deployment.proxy properties, and from a child JVM that runs ProxyUtil's main with options
 * passed through JAVA_TOOL_OPTIONS. The dialog tests run the blocking credential call on the UI
 * pool; answerDialog then polls for the showing dialog, fills its named fields on the Swing event
 * thread and presses a named button.
 */
package com.rennetix.common2.proxy;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.Test;

import com.rennetix.common2.util.IOUtil;

public class ProxyTest {

	/**
	 * A cached pool gives each blocking call its own thread while the test thread answers the
	 * dialog.
	 */
	private static final ExecutorService UI = Executors.newCachedThreadPool();

	@Test
	public void proxyPropertyWins() {
		// These are JVM-wide properties, so finally clears them before other tests run.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "3128");
		try {
			assertEquals(Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128))), new ArrayList<Proxy>(ProxyUtil.getProxy("http://a.example/")));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** The command line, whose own child JVM runs ProxyOutput with the deployment settings it inherits. */
	private static String commandLine(String javaOptions) throws Exception {
		// The child runs ProxyUtil's main on this class path with one URL; its standard output is
		// read and trimmed.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.rennetix.common2.proxy.ProxyUtil", "http://b.example/");
		// JAVA_TOOL_OPTIONS makes the child JVM take these -D settings as system properties
		// without changing its command line.
		pb.environment().put("JAVA_TOOL_OPTIONS", javaOptions);
		Process p = pb.start();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(IOUtil.read(p.getInputStream())).trim();
		p.waitFor();
		return out;
	}

	@Test
	public void childJvmAnswersFromDeploymentSettings() throws Exception {
		// No deployment settings gives DIRECT; type 1 with an HTTP host and port gives an HTTP
		// proxy, printed as its type and address.
		assertEquals("DIRECT", commandLine(""));
		assertEquals("HTTP @ /127.0.0.1:8080", commandLine("-Ddeployment.proxy.type=1 -Ddeployment.proxy.http.host=127.0.0.1 -Ddeployment.proxy.http.port=8080"));
	}

	@Test
	public void proxyLineIsParsed() throws Exception {
		// innerProxy is swapped by reflection and its old value restored in finally. Each
		// semicolon-separated entry becomes one Proxy, in order: PROXY an HTTP proxy, SOCKS a
		// SOCKS proxy, DIRECT the no-proxy entry.
		Field inner = ProxyUtil.class.getDeclaredField("innerProxy");
		inner.setAccessible(true);
		Object before = inner.get(null);
		inner.set(null, "PROXY 127.0.0.1:3128;SOCKS 127.0.0.1:1080;DIRECT");
		try {
			assertEquals(Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128)), new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)), Proxy.NO_PROXY),
					new ArrayList<Proxy>(ProxyUtil.getProxy("http://c.example/")));
		} finally {
			inner.set(null, before);
		}
	}

	@Test
	public void proxyOutputManualSetting() throws Exception {
		// With type 1, the https URL takes the https host and port as a PROXY line, while the http
		// URL, with no http host set, gets the SOCKS entry.
		System.setProperty("deployment.proxy.type", "1");
		System.setProperty("deployment.proxy.https.host", "secure.invalid");
		System.setProperty("deployment.proxy.https.port", "8443");
		System.setProperty("deployment.proxy.socks.host", "socks.invalid");
		System.setProperty("deployment.proxy.socks.port", "1080");
		try {
			assertEquals("PROXY secure.invalid:8443", ProxyOutput.getProxy("https://d.example/"));
			assertEquals("SOCKS socks.invalid:1080", ProxyOutput.getProxy("http://d.example/"));
		} finally {
			for (String k : new String[] { "type", "https.host", "https.port", "socks.host", "socks.port" }) {
				System.clearProperty("deployment.proxy." + k);
			}
		}
	}

	/**
	 * Walks depth first, so fields nested inside panels are found by name.
	 */
	private static List<Component> components(Container c) {
		List<Component> all = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			all.add(child);
			if (child instanceof Container) {
				all.addAll(components((Container) child));
			}
		}
		return all;
	}

	/** Waits for the dialog, checks its user label, fills it in and presses the button. */
	private static void answerDialog(final String userLabel, final String user, final String button) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds, for a ProxyAuthenticationDialog that
		// is showing.
		for (int i = 0; i < 200; i++) {
			for (final Window w : Window.getWindows()) {
				if (w instanceof ProxyAuthenticationDialog && w.isShowing()) {
					// The components are touched on the event thread through invokeAndWait; all
					// fields are filled in one pass before any button is clicked in a second, so
					// the click sees the typed values.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							for (Component c : components(w)) {
								if ("username".equals(c.getName())) {
									assertEquals(userLabel, ((JLabel) c).getText());
								} else if ("usernameText".equals(c.getName())) {
									((JTextComponent) c).setText(user);
								} else if ("passwordField".equals(c.getName())) {
									((JTextComponent) c).setText("pw");
								}
							}
							for (Component c : components(w)) {
								if (button.equals(c.getName())) {
									((AbstractButton) c).doClick();
								}
							}
						}
					});
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("no dialog");
	}

	/**
	 * getCredentials blocks until the dialog is answered, so it runs on the UI pool and the Future
	 * carries its result.
	 */
	private static Future<Credentials> ask(final AuthScope scope) {
		return UI.submit(new Callable<Credentials>() {
			public Credentials call() {
				return CredentialsCacheProvider.getInstance().getCredentials(scope);
			}
		});
	}

	@Test(timeout = 60000)
	public void credentialsCacheAndDialog() throws Exception {
		CredentialsCacheProvider cache = CredentialsCacheProvider.getInstance();
		AuthScope known = new AuthScope("known.invalid", 80);
		cache.rememberCredentials(known, new UsernamePasswordCredentials("bob", "x"));
		// Credentials remembered for a host and port are found for a scope that also names a
		// realm.
		assertEquals("bob", cache.getCredentials(new AuthScope("known.invalid", 80, "realm")).getUserPrincipal().getName());
		// the markers suppress the dialog for 10 s
		cache.rememberCredentials(new AuthScope("error.invalid", 80), CredentialsCacheProvider.ERROR);
		// ERROR is a marker rather than a credential, so getCredentials returns null for its
		// scope.
		assertNull(cache.getCredentials(new AuthScope("error.invalid", 80)));

		Locale locale = Locale.getDefault();
		try {
			// The default locale picks the dialog's label text, checked here in English and then
			// in Chinese; finally restores the old locale.
			Locale.setDefault(Locale.ENGLISH);
			Future<Credentials> typed = ask(new AuthScope("proxy.invalid", 3128, "realm"));
			answerDialog("User: ", "alice", "confirmButton");
			Credentials c = typed.get(20, TimeUnit.SECONDS);
			assertEquals("alice", c.getUserPrincipal().getName());
			assertEquals("pw", c.getPassword());

			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			AuthScope cancelled = new AuthScope("cancel.invalid", 3128);
			Future<Credentials> none = ask(cancelled);
			answerDialog("用户名: ", "carol", "cancelButton");
			assertNull(none.get(20, TimeUnit.SECONDS));
			// remembered as CANCEL: no second dialog
			assertNull(cache.getCredentials(cancelled));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test(timeout = 60000)
	public void dialogMainPrintsTheAnswer() throws Exception {
		PrintStream out = System.out;
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.UK);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured with autoflush and restored in finally, so what the dialog's main
		// prints can be searched for the typed user name.
		System.setOut(new PrintStream(printed, true));
		try {
			Future<?> main = UI.submit(new Callable<Object>() {
				public Object call() {
					ProxyAuthenticationDialog.main(new String[0]);
					return null;
				}
			});
			answerDialog("User: ", "dave", "confirmButton");
			main.get(20, TimeUnit.SECONDS);
		} finally {
			System.setOut(out);
			Locale.setDefault(locale);
		}
		assertTrue(printed.toString(), printed.toString().contains("dave"));
	}
}
