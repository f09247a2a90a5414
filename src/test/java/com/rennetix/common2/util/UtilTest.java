/*
 * Exercises a range of utility classes, one test method each, by comparing results against the JDK
 * or against hand-checked values. Some tests change JVM-wide state (user.home, java.home,
 * System.out, the logger verbosity), and each of them restores the old value in a finally block so
 * later tests are unaffected. Files are written under target/.
 */
package com.rennetix.common2.util;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Test;

import com.rennetix.common2.CommonLogger;
import com.rennetix.common2.TestPki;
import com.rennetix.common2.security.cert.CertUtil;

public class UtilTest {

	/**
	 * Builds a reference hex digest from the JDK. BigInteger(1, …) reads the bytes as positive,
	 * and the width is the digest length times two with zero padding, e.g. "%040x" for SHA-1's 20
	 * bytes, so leading zero bytes are not dropped.
	 */
	private static String jdkHex(String algorithm, byte[] data) throws Exception {
		return String.format("%0" + (MessageDigest.getInstance(algorithm).getDigestLength() * 2) + "x",
				new BigInteger(1, MessageDigest.getInstance(algorithm).digest(data)));
	}

	@Test
	public void messageDigests() throws Exception {
		byte[] data = "abc".getBytes();
		assertEquals(jdkHex("SHA-1", data), MessageDigestUtil.sha1("abc"));
		// The digest of empty input must also match.
		assertEquals(jdkHex("SHA-1", new byte[0]), MessageDigestUtil.sha1(""));
		assertEquals(jdkHex("SHA-256", data), MessageDigestUtil.sha256("abc"));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), MessageDigestUtil.sha256(data));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), MessageDigestUtil.md5(data));
		// The stream form must give the same digest as the array form.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), MessageDigestUtil.md5(new ByteArrayInputStream(data)));
	}

	@Test
	public void certEmailsFromSubjectAndAlternativeNames() throws Exception {
		assertEquals(Arrays.asList("pair@example.com"), CertUtil.getCertEmails(TestPki.cert("hbsign")));
		// the subject's address first, then the alternative name's; the SAN's type tag is no e-mail
		assertEquals(Arrays.asList("chan@example.hk", "chan@example.hk"), CertUtil.getCertEmails(TestPki.cert("hkuser")));
		assertEquals(Arrays.asList("lisi@example.cn"), CertUtil.getCertEmails(TestPki.cert("szenc")));
	}

	@Test
	public void base64() {
		assertEquals("5L2g5aW9", BASE64Codec.encode("你好"));
		// The CR LF inside the input must be skipped while decoding.
		assertEquals("你好", BASE64Codec.decode("5L2g\r\n5aW9"));
		// one and two bytes left over
		assertEquals("YWJjZA==", new String(BASE64Codec.encode("abcd".getBytes())));
		assertEquals("YWJjZGU=", new String(BASE64Codec.encode("abcde".getBytes())));
		assertEquals("abcd", new String(BASE64Codec.decode("YWJjZA==".getBytes())));
		assertEquals("abcde", new String(BASE64Codec.decode("YWJj\nZGU=".getBytes())));
		// A character outside the Base64 alphabet, or non-ASCII bytes, makes decode return null
		// rather than throw.
		assertNull(BASE64Codec.decode("YW*j".getBytes()));
		assertNull(BASE64Codec.decode("你好".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void hkidCheck() {
		assertTrue(HkidUtil.check("A1234567"));
		// Surrounding blanks are expected to be ignored.
		assertTrue(HkidUtil.check(" AB123456A "));
		assertTrue(HkidUtil.check("AB1234569"));
		assertFalse(HkidUtil.check(null));
		// Each rejected value differs from a valid form by one change: a missing digit, a leading
		// digit, a letter among the digits, or a letter in the final place.
		assertFalse(HkidUtil.check("A123456"));
		assertFalse(HkidUtil.check("1A234567"));
		assertFalse(HkidUtil.check("A12345B7"));
		assertFalse(HkidUtil.check("A123456B"));
	}

	@Test
	public void fileUtil() throws Exception {
		String home = System.getProperty("user.home");
		// Points user.home into target so the temp folder is created there; the finally block puts
		// the old value back.
		System.setProperty("user.home", new File("target/home").getAbsolutePath());
		try {
			File temp = FileUtil.getSignTempDir();
			// getSignTempDir must return .sign/temp under the home folder and must also have
			// created it.
			assertEquals(new File("target/home/.sign/temp").getAbsoluteFile(), temp);
			assertTrue(temp.isDirectory());
		} finally {
			System.setProperty("user.home", home);
		}
		File dir = new File("target/files");
		dir.mkdirs();
		byte[] data = new byte[250000];
		// A nonzero fill makes the zeros read after the wipe show that the bytes were overwritten.
		Arrays.fill(data, (byte) 7);
		// a file left in the folder is cleared
		Files.write(new File(dir, "left.bin").toPath(), data);
		// Empties the folder so the later listing holds only a and b.
		FileUtil.clearFolder(dir);
		File a = new File(dir, "a.bin");
		Files.write(a.toPath(), data);
		File b = FileUtil.parse(dir.getPath() + "/b.bin");
		FileUtil.copyFile(a, b);
		assertArrayEquals(data, Files.readAllBytes(b.toPath()));
		List<File> files = new ArrayList<File>(FileUtil.parseFolder(dir));
		// Sorted because the listing order is not fixed.
		Collections.sort(files);
		assertEquals(Arrays.asList(a, b), files);
		// the wiped bytes, read through a handle opened before the wipe, are zeros
		RandomAccessFile before = new RandomAccessFile(a, "r");
		FileUtil.wipeFile(a, true);
		byte[] wiped = new byte[data.length];
		before.readFully(wiped);
		before.close();
		assertArrayEquals(new byte[data.length], wiped);
		FileUtil.wipeFile(b, false);
		// Both wipes, with either flag value, must leave the folder empty.
		assertTrue(FileUtil.parseFolder(dir).isEmpty());
	}

	@Test
	public void imageUtil() throws Exception {
		BufferedImage img = new BufferedImage(101, 40, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xff0000);
		Image half = ImageUtil.scale(img, 0.5f);
		// 101 × 0.5 = 50.5 is expected to give 51, while 40 × 0.5 gives exactly 20.
		assertEquals(51, half.getWidth(null));
		assertEquals(20, half.getHeight(null));
		assertEquals(30, ImageUtil.scale(img, 30, 10).getWidth(null));
		Image quarter = ImageUtil.rotate(img, 90);
		// A 90-degree turn swaps the sides: 101×40 becomes 40×101.
		assertEquals(40, quarter.getWidth(null));
		assertEquals(101, quarter.getHeight(null));
		// the top-left pixel turns to the top-right
		assertEquals(0xff0000, ((BufferedImage) quarter).getRGB(39, 0) & 0xffffff);
		assertEquals(101, ImageUtil.rotate(img, 180).getWidth(null));
		File png = new File("target/images/rotated.png");
		png.getParentFile().mkdirs();
		// Writes the turned image and reads it back to check that size and pixel survive the PNG
		// round trip.
		ImageUtil.save(quarter, "png", png);
		BufferedImage read = ImageIO.read(png);
		assertEquals(40, read.getWidth());
		assertEquals(0xff0000, read.getRGB(39, 0) & 0xffffff);
	}

	@Test
	public void jsUtilKeepsBindings() throws Exception {
		JSUtil js = new JSUtil();
		// Variables stay in one JSUtil's bindings across execute calls, and values put in
		// getBindings are visible to scripts. A fresh JSUtil does not see total.
		js.execute("var total = 40;");
		js.getBindings().put("extra", 2);
		assertEquals(42, ((Number) js.execute("total + extra")).intValue());
		assertEquals("undefined", new JSUtil().execute("typeof total"));
	}

	@Test
	public void jceUtil() throws Exception {
		// Expects the running JVM's crypto policy to be unrestricted.
		assertFalse(JceUtil.isLimited());
		File security = new File("target/jre/lib/security");
		security.mkdirs();
		String javaHome = System.getProperty("java.home");
		// Redirects java.home so setUpUnlimitedJce writes into target/jre/lib/security. The
		// written jar must then equal the bundled /local_policy.jar resource.
		System.setProperty("java.home", new File("target/jre").getAbsolutePath());
		try {
			assertTrue(JceUtil.setUpUnlimitedJce());
		} finally {
			System.setProperty("java.home", javaHome);
		}
		assertArrayEquals(IOUtil.read(JceUtil.class.getResourceAsStream("/local_policy.jar")), Files.readAllBytes(new File(security, "local_policy.jar").toPath()));
	}

	@Test
	public void preferencesAndSequence() {
		PreferencesUtil.set("test.key", "v");
		assertEquals("v", PreferencesUtil.get("test.key"));
		// Setting null must remove the key, so get returns null.
		PreferencesUtil.set("test.key", null);
		assertNull(PreferencesUtil.get("test.key"));
		SequenceGenerator g = new SequenceGenerator();
		// A new generator must start at 1 and step by 1.
		assertEquals(1, g.next());
		assertEquals(2, g.next());
	}

	@Test
	public void asyncWorkerEvents() throws Exception {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		ASyncWorker w = new ASyncWorker() {
			public void perform() {
				// Even though perform throws, the test expects the "before" and "post" events in
				// that order and the worker to reach finished.
				throw new IllegalStateException("perform fails");
			}
		};
		w.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				events.add(evt.getPropertyName() + "=" + evt.getNewValue());
			}
		});
		w.run();
		// Polls for up to 100 × 20 ms = 2 s in case run returns before the work ends.
		for (int i = 0; i < 100 && !w.isFinished(); i++) {
			Thread.sleep(20);
		}
		assertTrue(w.isBegan());
		assertTrue(w.isFinished());
		assertEquals(Arrays.asList("before=true", "post=true"), events);
		// Only checks that main runs with no arguments without throwing.
		ASyncWorker.main(new String[0]);
	}

	@Test
	public void uiUtilListeners() {
		JLabel label = new JLabel();
		MouseListener only = new MouseAdapter() {
		};
		UIUtil.addMouseListener(label, new MouseAdapter() {
		});
		UIUtil.addMouseListener(label, only);
		// After two adds only the second listener remains, so addMouseListener replaces the
		// listeners already on the component.
		assertEquals(Arrays.asList(only), Arrays.asList(label.getMouseListeners()));
		ImageIcon enter = new ImageIcon(), exit = new ImageIcon();
		UIUtil.addLabelMouseMoveListenter(label, enter, exit);
		// The hover helper adds a listener beside the existing one. Index 1 is the new one, which
		// sets the enter icon on entry and the exit icon on exit.
		assertEquals(2, label.getMouseListeners().length);
		label.getMouseListeners()[1].mouseEntered(new MouseEvent(label, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, 0, false));
		assertSame(enter, label.getIcon());
		label.getMouseListeners()[1].mouseExited(new MouseEvent(label, MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, 0, false));
		assertSame(exit, label.getIcon());
	}

	@Test
	public void commonLoggerLevels() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The verbosity and System.out are saved so the finally block can restore both.
		int verbose = CommonLogger.getVerbose();
		System.setOut(new PrintStream(printed, true));
		try {
			// With WARN as the threshold, warn and error must print while info and debug must not.
			// Level tags are padded to one width, and "main" assumes the test runs on the main
			// thread.
			CommonLogger.setVerbose(CommonLogger.WARN);
			CommonLogger.info("quiet info");
			CommonLogger.warn("loud warn");
			CommonLogger.debug("quiet debug");
			CommonLogger.error("loud error");
		} finally {
			System.setOut(out);
			CommonLogger.setVerbose(verbose);
		}
		String s = printed.toString();
		assertTrue(s, s.contains("<WARN>  main - loud warn"));
		assertTrue(s.contains("<ERROR> main - loud error"));
		assertFalse(s.contains("quiet"));
	}
}
