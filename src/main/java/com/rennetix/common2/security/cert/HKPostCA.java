/*
 * Describes the Hongkong Post e-Cert authority and checks certificates against its CRL, which is
 * kept in the crl field after the first load. getCrl decodes the file named by the crl.saveas
 * property, or downloads through SearcherUtil when asked to or when the file is missing, and then
 * overwrites the file with the download. checkCertificate calls getCrl(false) only while the field
 * is null, so later checks reuse the same in-memory CRL until getCrl is called again.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;

public class HKPostCA implements CA{
    /**
     * Every getCrl call sets this, and checkCertificate reads it, so a refresh through
     * getCrl(true) also changes what later checks use.
     */
    private CRL crl = null;
    HKPostCA(){
        
    }
    
    public final String getName(){
        return "CN=Hongkong Post e-Cert CA 1, O=Hongkong Post, C=HK";
    }
    
    public final String getAbbreviateName(){
        return "HKPostCA";
    }
    
    public CRL getCrl(boolean needRefresh) throws Exception {
        File crlFile = new File(IOUtil.getProperty("rennetix.common.security." + getAbbreviateName().toLowerCase() + ".crl.saveas"));
        if (crlFile == null || !crlFile.exists()){
            needRefresh = true;
        }
        
        if (needRefresh){
            SearcherUtil searcherUtil = new SearcherUtil();
            byte[] bytes = searcherUtil.searchCRL(this);
            
            if(crlFile != null){    
                IOUtil.write(crlFile, bytes);
            }
            
            crl = CertUtil.decodeCRL(bytes);
            return crl;
        }else{ 
            crl = CertUtil.decodeCRL(crlFile);
            return crl;
        }
    }
    
    public void checkCertificate(Certificate cert) throws  GeneralSecurityException{
        
        X509Certificate xcert = (X509Certificate)cert;
        
        try{
            if (crl ==null){
                crl = (X509CRL) getCrl(false);
            }
        }catch(Exception ex){
             throw new GeneralSecurityException(ex.getMessage(), ex);
        }
        
         try{
            boolean b = CertUtil.checkCertRevocation((X509CRL)crl, xcert);
            if (b){
                throw new GeneralSecurityException("the certificate is revoked!");
            }
        } catch (Exception ex) {
            
            // Rethrows with the message only, and a revocation found just above also passes
            // through here.
            throw new GeneralSecurityException(ex.getMessage());
        }
    }
    
    public Collection<Certificate> search(Map<LdapSearchKeyWord, String> params) throws IOException, IllegalArgumentException{
        SearcherUtil searcherUtil = new SearcherUtil();
        return searcherUtil.searchCerts(params, this);
    }
}
