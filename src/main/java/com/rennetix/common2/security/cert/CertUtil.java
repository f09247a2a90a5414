/*
 * Static helpers that move X.509 certificates and CRLs between Base64 text, byte arrays, files and
 * streams, pull e-mail and DNS names out of certificates, and check revocation. Decoding goes
 * through the platform's X.509 CertificateFactory. A revocation check compares the CRL and
 * certificate issuer CNs, verifies the CRL signature against a trust-store certificate, and only
 * then asks the CRL whether the certificate is listed.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.security.keystore.KeyStoreUtil;
import com.rennetix.common2.util.BASE64Codec;
import com.rennetix.common2.util.IOUtil;
import com.rennetix.common2.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Certificate Utilities
 */
public final class CertUtil {

    private CertUtil() {
    }

    /**
     * Convert a <code>X509Certificate</code> instance to a UTF-8 String, just
     * use the encoded of <code>X509Certificate</code>, for use in
     * transfering....
     * 
     * @param  cert the X509Certificate instance to convert
     *
     * @return  the String representation of X509Certificate
     * @throws CertificateEncodingException <code>X509Certificate</code> encoding error signal
     */
    public static String encode(Certificate cert) throws CertificateEncodingException {
    	String encodedCert = "";
		try {
			// The DER encoding is Base64 encoded and read as UTF-8; every Java platform must
			// support UTF-8, so the catch and its empty result do not occur in practice.
			encodedCert = new String(BASE64Codec.encode(cert.getEncoded()), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        return encodedCert;
    }

    /**
     * Decode the given cert Base64 encoded data to a X509Certificate
     * instance.
     * 
     * @param  certBase64Str  the cert Base64 encoded data
     *
     * @return  certificate decoded X509Certificate instance
     * @throws CertificateException
     */
    public static X509Certificate decode(String certBase64Str) throws CertificateException {
    	Certificate certificate = null;
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try {
			// The text is turned back into bytes as UTF-8 and Base64 decoded before parsing; bytes
			// that are not a valid certificate surface as CertificateException from the factory.
			certificate = cf.generateCertificate(new ByteArrayInputStream(BASE64Codec.decode(certBase64Str.getBytes("utf-8"))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        return (X509Certificate) certificate;
    }

    public static X509Certificate decode(byte[] cert) throws CertificateException {
        return decode(new ByteArrayInputStream(cert));
    }
    
    /**
     * decode a X509Certificate from a certificate file
     * @param file the certificate file
     * @return the X509Certificate instance
     * @throws CertificateException
     * @throws FileNotFoundException
     */
    public static X509Certificate decode(File file) throws FileNotFoundException, CertificateException {
		// The stream is opened outside the try, so a missing file throws FileNotFoundException
		// before anything needs closing; once open, the stream is closed even when parsing fails.
		InputStream is = new FileInputStream(file);
		try {
			return decode(is);
		} finally {
			IOUtil.close(is);
		}
    }
    
    public static X509Certificate decode(InputStream inStream) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(inStream);
    }

    /**
     * decode a X509CRL from a crl file
     * @param crlFile the crl file
     * @return the X509CRL instance
     * @throws CertificateException
     * @throws FileNotFoundException
     * @throws CRLException
     */
    public static X509CRL decodeCRL(File crlFile) throws CRLException, CertificateException, FileNotFoundException {
        // Here the stream is opened inside the try, so the finally also runs when opening fails
        // and is then handed a null stream.
        FileInputStream crlStream = null;
		try {
			crlStream = new FileInputStream(crlFile);
			return decodeCRL(crlStream);
		} finally {
			IOUtil.close(crlStream);
		}
    }
    
    public static X509CRL decodeCRL(byte[] bytes) throws CRLException, CertificateException {
    	return decodeCRL(new ByteArrayInputStream(bytes));
    }
    
    /**
     * decode a X509CRL from a crl stream
     * @param crlStream the crl stream
     * @return the X509CRL instance
     * @throws CertificateException
     * @throws CRLException
     */
    public static X509CRL decodeCRL(InputStream crlStream) throws CRLException, CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509CRL) cf.generateCRL(crlStream);
    }
    
    public static List<String> getCertEmails(X509Certificate cert) {
		List<String> list = new ArrayList<String>();
		/*
		 * 从证书中解析邮箱地址
		 */
		String subjectStr = cert.getSubjectX500Principal().toString();
		String[] array = subjectStr.split(",");
		for (int i = 0; i < array.length; i++) {
			String tmp = array[i];
			if (tmp.toUpperCase().indexOf("EMAILADDRESS=") != -1) {
				list.add(tmp.substring(tmp.indexOf("=") + 1));
			}
		}

		try {
			// Each alternative name is a two-element list of type number and value; every element,
			// type included, is stringified and kept when StringUtil.isEmail accepts it. A parse
			// failure is only printed, and the subject addresses found above are still returned;
			// an address present in both places appears twice.
			Collection co = cert.getSubjectAlternativeNames();
			if (co != null) {
				Iterator it = co.iterator();
				while (it.hasNext()) {
					List generalName = (List) it.next();
					for (int i = 0; i < generalName.size(); i++) {
						String item = generalName.get(i) + "";
						if (StringUtil.isEmail(item)) {
							list.add(item);
						}
					}
				}
			}
		} catch (CertificateParsingException e) {
			e.printStackTrace();
		}
		
		return list;
	}
    
    public static List<X509Certificate> decodeCertStrs(String certStrs) {
    	List<X509Certificate> certList = new ArrayList<X509Certificate>();
    	
    	if(certStrs == null || "".equals(certStrs)) {
    		return certList;
    	}
    	
		// Base64 certificates are separated by ';'. One that fails to decode is printed and
		// skipped, so the result can hold fewer entries than the input; for example, "A;B" with B
		// broken returns one certificate.
		String[] certs = certStrs.split(";");
		for(int i=0;i<certs.length;i++){
			try {
				X509Certificate certificate = decode(certs[i]);
				certList.add(certificate);
			} catch (CertificateException e) {
				e.printStackTrace();
			}
		}
    	return certList;
	}

    public static String getDomainName(X509Certificate certificate) {
		String dnsname = "";
		Collection subjectAlternativeNames = null;
		try {
			subjectAlternativeNames = certificate.getSubjectAlternativeNames();
		} catch (CertificateParsingException e) {
			e.printStackTrace();
		}
		
		if(subjectAlternativeNames == null) {
			return "";
		}
		
		Iterator iterator = subjectAlternativeNames.iterator();
		while(iterator.hasNext()) {
			List list = (List)iterator.next();
			// General-name type 2 is dNSName. The loop keeps overwriting, so the last DNS name in
			// the extension is returned, and "" when there is none or parsing fails.
			if(((Integer)list.get(0)).intValue() == 2) {
				dnsname = (String)list.get(1);
			}
		}
		return dnsname;
	}
    
    /**
	 * 检查吊销列表(CRL)中某一证书是否存在。
	 * @param cert 证书
	 * @return 证书如果存在(已被吊销)则返回TRUE，否则返回FALSE
	 */
	public static boolean checkCertRevocation(X509CRL crl, X509Certificate cert) throws Exception {
		String crlIssuer = getCn(crl.getIssuerX500Principal().toString());
		String certIssuer = getCn(cert.getIssuerX500Principal().toString());
		
		// Issuer CNs are compared ignoring case, which is a looser test than the exact principal
		// match used for the signature. A CRL whose signature no trust-store certificate verifies
		// throws CRLException instead of giving an answer.
		if(crlIssuer.equalsIgnoreCase(certIssuer)) {
			verifyCrlSignature(crl);
			return crl.isRevoked(cert);
		} else {
			throw new Exception("The crl issuer does not match the cert. This revocation check is invalid.");
		}
	}

	private static void verifyCrlSignature(X509CRL crl) throws CRLException {
		KeyStore keyStore = KeyStoreUtil.getDefaultTrustKeyStore();
		List<Certificate> certs = KeyStoreUtil.getCertificates(keyStore);
		for (Certificate c : certs) {
			if (c instanceof X509Certificate) {
				X509Certificate issuer = (X509Certificate) c;
				// X500Principal.equals compares the canonical form of the names, so only
				// trust-store certificates whose subject is exactly the CRL issuer are tried, and
				// the first that verifies ends the search.
				if (issuer.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
					try {
						crl.verify(issuer.getPublicKey());
						return;
					} catch (GeneralSecurityException e) {
						// try the next certificate with the same subject
					}
				}
			}
		}
		throw new CRLException("The crl signature could not be verified with a certificate of the trust store.");
	}

    private static String getCn(String s) {
    	if(s == null || s.equals(""))
    		return "";
    	
		String[] array = s.split(",");
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				String tmpStr = array[i].trim();
				if (tmpStr.toUpperCase().indexOf("CN=") != -1) {
					return tmpStr.substring(tmpStr.indexOf("=") + 1);
				}
			}
		}
		
		return "";
    }
    
   
    /**
     * Issuer name plus serial number identifies a certificate under X.509, so two certificates
     * sharing that pair count as equal whatever else differs.
     */
    public static boolean checkEquals(X509Certificate cert1, X509Certificate cert2) {
    	return (cert1.getIssuerX500Principal().equals(cert2.getIssuerX500Principal()))
    	&& cert1.getSerialNumber().equals(cert2.getSerialNumber());
    }
    
}
