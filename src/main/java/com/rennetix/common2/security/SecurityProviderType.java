/*
 * Maps each supported key source to the name of the JCA security provider that serves it; parse
 * does the reverse lookup by exact, case-sensitive name and returns null for a null or unknown
 * name.
 */
package com.rennetix.common2.security;

public enum SecurityProviderType{
	SmartCard("SunPKCS11-HKSmartCard"),
	EKey("SunPKCS11-AuthenexKey"),
	IE("SunMSCAPI"),
	P12("BC"),
	IBusDouble("SunPKCS11-OCSCryptoki");
	
	private String providerName;
	
	private SecurityProviderType(String providerName){
		this.providerName = providerName;
	}
	
    public String providerName(){
       return providerName;	
    }
	
    public static SecurityProviderType parse(String providerName){
      if(providerName == null) {
    	  return null;
      }
      for(SecurityProviderType t : SecurityProviderType.values()) {
    	  if(t.providerName().equals(providerName)) {
    		  return t;
    	  }
      }
      return null;
    }
	
}
