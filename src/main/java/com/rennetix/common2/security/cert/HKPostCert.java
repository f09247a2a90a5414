/*
 * Reads Hongkong Post fields out of a certificate: the constructor splits the OU values in the
 * inherited ouList into a subscriber reference number, registration organisation, registration
 * number and branch name. getHKPostCertType classifies the certificate from its organisation
 * string. Fields that the OU layout does not fill stay as empty strings, so callers get "" rather
 * than null.
 */
package com.rennetix.common2.security.cert;

import java.security.cert.X509Certificate;

public class HKPostCert extends CertExtraInfo {

    private String srn = "";                            //subscriber reference number
    private String registedNum = "";                    //registration number
    private String registrationOrg = "";                //registration-organisation
    private String orgBranchName = "";                  //organisation-branchname

    public enum HKPostCertType {

        Minor,
        Personal,
        Encipherment,
        Organisational,
        Server;
    };

    public HKPostCert(X509Certificate cert) {
        super(cert);

        analyzeOUs();
    }

    public String getSubscriberReferenceNumber() {
        return srn;
    }

    /*
     * The registration number holds the BR number in its first 16 characters,
     * followed by the CR number.
     */
    public String getRegistedNum() {
        return registedNum;
    }

    /**
     * Assumes the registration number has at least 16 characters; a shorter non-empty value makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public String getBRNumber() {
        if ("".equals(registedNum)) {
            return "";
        }

        return registedNum.substring(0, 16);
    }

    /**
     * For a 20-character number the BR part is characters 0 to 15, so this returns the last four;
     * a number shorter than 16 throws.
     */
    public String getCRNumber() {
        if ("".equals(registedNum)) {
            return "";
        }


        return registedNum.substring(16);
    }

    public String getOrganisationName() {
        return registrationOrg;
    }

    public String getOrganisationBranchName() {
        return orgBranchName;
    }

    public HKPostCertType getHKPostCertType() {
        String o = getCertOrganisation();
        if (o == null || "".equalsIgnoreCase(o)) {
            throw new RuntimeException("Unknown HKPost cert type!");
        }

        // The tests run in this order, so an organisation string that contains both
        // "Organisational" and "Encipherment" is reported as Organisational.
        if (o.indexOf("(Personal/Minor)") != -1) {
            return HKPostCertType.Minor;
        } else if (o.indexOf("(Personal)") != -1) {
            return HKPostCertType.Personal;
        } else if (o.indexOf("Organisational") != -1) {
            return HKPostCertType.Organisational;
        } else if (o.indexOf("Encipherment") != -1) {
            return HKPostCertType.Encipherment;
        } else if (o.indexOf("(Server)") != -1) {
            return HKPostCertType.Server;
        } else {
            throw new RuntimeException("Unknown HKPost cert type!");
        }
    }

    @Override
    public CertUsageType getKeyUsageType() {
        return CertUsageType.SignAndEncrypt;
    }

    public String getRegistrationOrganisation() {
        return registrationOrg;
    }

    /**
     * Each value is taken after its first "=", so "OU=12345" gives "12345"; a value with no "=" is
     * kept whole because indexOf returns -1. Only lists of one, three or four OUs are parsed, and
     * any other count leaves all four fields empty.
     */
    private void analyzeOUs() {
        if (ouList.size() == 1) {
            // a single OU holds the subscriber reference number
            srn = ouList.get(0).substring(ouList.get(0).indexOf("=") + 1);
        }

        if (ouList.size() == 3) {
            // registration organisation, registration number, subscriber reference number
            registrationOrg = ouList.get(0).substring(ouList.get(0).indexOf("=") + 1);
            registedNum = ouList.get(1).substring(ouList.get(1).indexOf("=") + 1);
            srn = ouList.get(2).substring(ouList.get(2).indexOf("=") + 1);
        }

        if (ouList.size() == 4) {
            // branch name, registration organisation, registration number, subscriber reference number
            orgBranchName = ouList.get(0).substring(ouList.get(0).indexOf("=") + 1);
            registrationOrg = ouList.get(1).substring(ouList.get(1).indexOf("=") + 1);
            registedNum = ouList.get(2).substring(ouList.get(2).indexOf("=") + 1);
            srn = ouList.get(3).substring(ouList.get(3).indexOf("=") + 1);
        }
    }
}
