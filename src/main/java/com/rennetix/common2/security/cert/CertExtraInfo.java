/*
 * Wraps an X.509 certificate and exposes its subject and issuer name parts plus validity, key
 * usage and e-mail data. The static factory reads the issuer CN, maps it to a
 * CertificateIssuerType and builds the issuer-specific subclass. The constructor splits both
 * distinguished names once into the string fields, which their getters simply return. The other
 * getters read the wrapped certificate directly on each call.
 */
package com.rennetix.common2.security.cert;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class CertExtraInfo {
	
	public static enum CertUsageType {
		Sign,		// 仅签名
		Encrypt,	// 仅加密
		SignAndEncrypt, // 签名和加密
		AllUsage,	// 既非签名也非加密
		
		Unknow	// 未知
	}
	
	protected X509Certificate cert;
	
	/**
	 * Field initializers run before this body, so the empty defaults and ouList already exist when
	 * parsing overwrites or appends to them.
	 */
	protected CertExtraInfo(X509Certificate cert) {
		this.cert = cert;
		
		parseSubjectString(cert);
		
		parseIssuerString(cert);
	}

	protected String c = "";
	
	protected String o = "";
	
	protected String cn = "";
	
	protected String issuer_cn = "";
	
	protected String issuer_o = "";
	
	protected String issuer_c = "";
	
	protected List<String> ouList = new ArrayList<String>();

	/**
	 * Get certificate issuer's type 
	 */
	public CertificateIssuerType getIssuerType() {
		return getIssuerType(this.cert);
	}
	
	public static CertificateIssuerType getIssuerType(Certificate cert) {
		if(cert instanceof  X509Certificate) {
			return getIssuerType((X509Certificate)cert);
		} else {
			return null;
		}
	}
	
	/**
	 * Get certificate issuer's type
	 */
	public static CertificateIssuerType getIssuerType(X509Certificate cert) {
		String issuerString = cert.getIssuerX500Principal().toString();
		String issuerCN = getCn(issuerString);
		
		return CertificateIssuerType.parse(issuerCN);
	}
	
	public static CertExtraInfo getExtraInfo(Certificate cert) {
		if(cert instanceof  X509Certificate) {
			return getExtraInfo((X509Certificate)cert);
		} else {
			return null;
		}
	}
	
	public static CertExtraInfo getExtraInfo(X509Certificate cert) {
		CertificateIssuerType type = getIssuerType(cert);
		// An issuer CN with no matching type is rejected with an unchecked exception rather than
		// returning null.
		if(type == null) {
			throw new RuntimeException("Unknow certificate!");
		}
		
		// Related types (HKPOSTCA with HKPOSTCATrial, GDCA with GDCAMANAGE) each share one
		// subclass.
		switch(type) {
			case HKPOSTCA:
				return new HKPostCert(cert);
			case HKPOSTCATrial:
				return new HKPostCert(cert);
			case HBCA:
				return new HBCACert(cert);
			case SZCA:
				return new SZCACert(cert);
			case GDCA:
				return new GDCACert(cert);
			case GDCAMANAGE:
				return new GDCACert(cert);
			default:
				throw new RuntimeException("Unknow certificate!");
		}
	}

	/**
	 * 获取EMailAddress
	 * @return
	 */
	public String getEmail() {
		// The subject's emailAddress entries come before subject-alternative-name addresses in
		// that list, so a subject address wins when both exist.
		List<String> list = CertUtil.getCertEmails(cert);
		
		if (list.size() > 0) {
			// only get 1st mailaddress
			return list.get(0);
		} else {
			return "";
		}
	}
	
	public String getSubjectX500Principal() {
		return cert.getSubjectX500Principal().toString();
	}
	
	/**
	 * 获取证书有效起始时间
	 * @return
	 */
	public Date getNotBefore() {
		return cert.getNotBefore();
	}
	
	/**
	 * 获取证书到期时间
	 * @return
	 */
	public Date getNotAfter() {
		return cert.getNotAfter();
	}
	
	/**
	 * 获取签发者X500Principal
	 * @return
	 */
	public String getIssuerX500Principal() {
		return cert.getIssuerX500Principal().toString();
	}
	
	/**
	 * 获取KeyUsage
	 * @return
	 */
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}
	
	public CertUsageType getKeyUsageType() {
        boolean[] usage = getKeyUsage();
        if(usage == null) 
        	return CertUsageType.Unknow;
        
        // Index 0 is digitalSignature and index 3 is dataEncipherment in the X.509 key usage bit
        // order; for example, a certificate with only bit 0 set gives Sign.
        if(usage[0] && !usage[3]) {
        	return CertUsageType.Sign;
        } else if(usage[3] && !usage[0]) {
        	return CertUsageType.Encrypt;
        } else if(usage[0] && usage[3]) {
        	return CertUsageType.SignAndEncrypt;
        } else {
        	return CertUsageType.AllUsage;
        }
	}

	/**
	 * 获取证书签发者O
	 * @return
	 */
	public String getIssuerOrganisation() {
		return issuer_o;
	}
	
	/**
	 * 获取证书签发者C
	 * @return
	 */
	public String getIssuerCountry() {
		return issuer_c;
	}

	/**
	 * 获取证书签发者CN
	 * @return
	 */
	
	public String getIssuerCN() {
		return issuer_cn;
	}
	
	/**
	 * 获取证书的序列号(16进制表示)
	 * @return
	 */
	public String getSerialNumber() {
		// BigInteger.toString(16) gives lowercase hex without leading zeros; for example, serial
		// 255 becomes "ff".
		return cert.getSerialNumber().toString(16);
	}
	
	public String getSubscriberName() {
		return  cn;
	}
	
	public String getCountry() {
		return c;
	}
	
	public String getCertOrganisation() {
		return o;
	}
	
	public List<String> getOUList() {
		return ouList;
	}
	
	private void parseSubjectString(X509Certificate cert) {
		String subjectStr = cert.getSubjectX500Principal().toString();
		String[] array = subjectStr.split(",");
		
		// If the first element lacks CN=, the elements are reversed before parsing. This changes
		// the order in which OU values are appended to ouList and, for repeated attributes, which
		// value is kept last.
		if(array.length > 0) {
			if(array[0].indexOf("CN=") == -1) {
				array = CertExtraInfo.reverseArray(array);
			}
		}
		
		if (array != null && array.length > 0) {
			for (int i = 0; i < array.length; i++) {
				String tmp = array[i].trim();
				
				// OU= is tested first and the rest are checked as C=, CN=, O= on the uppercased
				// text, so matching ignores case; the value is everything after the first '='. For
				// "CN=Alice, OU=Dev, O=Org, C=CN" this gives cn Alice, ouList [Dev], o Org, c CN.
				if(tmp.toUpperCase().indexOf("OU=") == -1) {
					if(tmp.toUpperCase().indexOf("C=") != -1) {
						c = tmp.substring(tmp.indexOf("=") + 1);
					} else if(tmp.toUpperCase().indexOf("CN=") != -1) {
						cn = tmp.substring(tmp.indexOf("=") + 1);
					} else if(tmp.toUpperCase().indexOf("O=") != -1) {
						o = tmp.substring(tmp.indexOf("=") + 1);
					}
				} else {
					ouList.add(tmp.substring(tmp.indexOf("=") + 1));
				}
			}
		}
	}
	
	private void parseIssuerString(X509Certificate cert) {
		String issuerStr = cert.getIssuerX500Principal().toString();
		String[] array = issuerStr.split(",");
		// Uses the same matching as the subject but without reversal or OU collection; an element
		// like OU=Dev matches none of the three tests and is dropped.
		if (array != null && array.length > 0) {
			for (int i = 0; i < array.length; i++) {
				String tmp = array[i].trim();
				if(tmp.toUpperCase().indexOf("C=") != -1) {
					issuer_c = tmp.substring(tmp.indexOf("=") + 1);
				} else if(tmp.toUpperCase().indexOf("CN=") != -1) {
					issuer_cn = tmp.substring(tmp.indexOf("=") + 1);
				} else if(tmp.toUpperCase().indexOf("O=") != -1) {
					issuer_o = tmp.substring(tmp.indexOf("=") + 1);
				} 
			}
		}
	}

    /**
     * 从 DN 字符串中取出 CN 的值
     * @return CN 的值，找不到时返回空串
     */
    private static String getCn(String s) {
    	if(s == null || s.equals(""))
    		return "";
    	
		// The first element containing CN= anywhere wins, and its value is what getIssuerType
		// compares exactly against the enum's CN strings.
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
    
    private static String[] reverseArray(String[] arr) {
    	List li = new ArrayList();
    	for(int i = arr.length - 1; i >= 0; i--) {
    		li.add(arr[i]);
    	}
    	
    	return (String[]) li.toArray(new String[0]);
    }
}
