/*
 * Runs one request and answer between a merchant and a gateway through CryptoToolKit. The merchant
 * side gives init its key store, the gateway certificate and a CRL file, then signs and encrypts a
 * string into Base64 text. The gateway side loads its own key and certificate from gateway.p12,
 * decodes that text and opens it with the explicit-key overload, which returns the content and the
 * signer certificates. The gateway answers to the signer's certificate with the byte overload, and
 * the merchant encodes those bytes back to Base64 so that the one-argument decryptAndVerify can
 * open them.
 */
import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import com.rennetix.common2.CryptoToolKit;
import com.rennetix.common2.security.DecryptResult;
import com.rennetix.common2.security.keystore.KeyStoreUtil;
import com.rennetix.common2.util.BASE64Codec;

/**
 * A merchant sends a signed and encrypted request to its gateway, and reads the gateway's signed
 * and encrypted answer. Argument: the folder with merchant.p12, gateway.p12 and gateway.cer (see
 * README), password 123456.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);

		// merchant side
		Properties p = new Properties();
		p.setProperty("cert.privatekey.merchant", new File(dir, "merchant.p12").getPath());
		p.setProperty("cert.privatekey.merchant.password", "123456");
		p.setProperty("cert.publickey.gateway", new File(dir, "gateway.cer").getPath());
		p.setProperty("cert.crl.file", new File(dir, "gateway.crl").getPath());
		CryptoToolKit.init(p);
		String request = CryptoToolKit.signAndEncrypt("pay 100.00 HKD for order 42");
		System.out.println("merchant sends:     " + request.substring(0, 60) + "... (" + request.length() + " chars)");

		// gateway side
		PrivateKey gatewayKey = KeyStoreUtil.getPrivateKeyInP12(new File(dir, "gateway.p12"), "123456");
		X509Certificate gatewayCert = KeyStoreUtil.getCertificateInP12(new File(dir, "gateway.p12"), "123456");
		DecryptResult opened = CryptoToolKit.decryptAndVerify(BASE64Codec.decode(request.getBytes("utf-8")), gatewayKey, gatewayCert, "BC");
		// The first signer certificate is taken as the merchant's and becomes the only recipient
		// of the answer.
		X509Certificate merchantCert = opened.getCertificates().get(0);
		System.out.println("gateway reads:      " + new String(opened.getBytes(), "utf-8"));
		System.out.println("signed by:          " + merchantCert.getSubjectX500Principal());
		byte[] answer = CryptoToolKit.signAndEncrypt("paid, order 42".getBytes("utf-8"), gatewayKey, gatewayCert, "BC",
				Collections.singletonList(merchantCert));

		// merchant side
		String text = CryptoToolKit.decryptAndVerify(new String(BASE64Codec.encode(answer), "utf-8"));
		System.out.println("merchant reads:     " + text);
	}
}
