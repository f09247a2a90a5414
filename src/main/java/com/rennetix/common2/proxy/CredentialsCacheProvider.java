/*
 * Caches proxy credentials per AuthScope in static maps behind one shared instance, and asks the
 * user through ProxyAuthenticationDialog when nothing usable is cached. getCredentials looks up an
 * exact or best-matching scope and returns real credentials at once. The CANCEL and ERROR marker
 * objects make it return null without prompting until ten seconds after rememberCredentials
 * timestamped the scope, and a cancelled prompt is itself remembered as CANCEL.
 */
package com.rennetix.common2.proxy;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

public class CredentialsCacheProvider implements CredentialsProvider
{
  private static CredentialsCacheProvider provider = new CredentialsCacheProvider();
  private static Map<AuthScope,Credentials> credentials = new HashMap<AuthScope, Credentials>();
  private static Map<AuthScope,Long> lastAccessTime = new HashMap<AuthScope,Long>();
  public static final ErrorCrendentials ERROR = new ErrorCrendentials();
  public static final CancelCrendentials CANCEL = new CancelCrendentials();

  private CredentialsCacheProvider()
  {
  }

  public static CredentialsCacheProvider getInstance()
  {
    return provider;
  }


  /**
   * Tries an exact key first, then scans every key for the highest AuthScope.match score. match
   * gives -1 for a scope that does not fit, so starting at -1 leaves bestMatch null unless some
   * key fits; on a tie the first key in HashMap order wins.
   */
  private static Credentials matchCredentials(Map<AuthScope,Credentials> map,
                                          AuthScope authscope) {
    // see if we get a direct hit
    Credentials creds = map.get(authscope);

    if (creds == null) {
        // Do a full scan
        int bestMatchFactor  = -1;
        AuthScope bestMatch = null;
        for (AuthScope current: map.keySet()) {
            int factor = authscope.match(current);
            if (factor > bestMatchFactor ) {
                bestMatchFactor = factor;
                bestMatch = current;
            }
        }
        if (bestMatch != null) {
            creds = map.get(bestMatch);
        }
    }
    return creds;
  }

  public Credentials getCredentials(AuthScope scope)
  {
    Credentials cre = matchCredentials(credentials, scope);
    if(cre != null)
    {
      if(cre instanceof CancelCrendentials)
      {
        // A marker only silences the prompt while its timestamp is fresh; once isExpired reports
        // true, control falls through to the dialog below.
        if(!isExpired(scope))
          return null;
      }
      else if(cre instanceof ErrorCrendentials)
      {
        if(!isExpired(scope))
          return null;
      }
      else
      {
        return cre;
      }
    }

    // Credentials entered here are returned but not stored; only a cancel, which comes back as
    // null, is cached.
    cre = ProxyAuthenticationDialog.getCredentials(scope);

    if(cre == null)
    {
      rememberCredentials(scope,CANCEL);
    }
    return cre;
  }

  /**
   * Uses the timestamp of the exact scope passed in, and a missing timestamp counts as expired.
   * Example: remembered at 0 ms, a call at 4,000 ms gives false, while a call at 12,000 ms removes
   * the entry and gives true.
   */
  private boolean isExpired(AuthScope scope)
  {
    Long t = lastAccessTime.get(scope);
    if((t != null) && (System.currentTimeMillis()-t) < 10*1000L ){

    }else{
      lastAccessTime.remove(scope);
      return true;
    }
    return false;
  }

  public void removeCredentials(AuthScope scope)
  {
    credentials.remove(scope);
  }

  public void clear()
  {
    credentials.clear();
  }

  public void setCredentials(AuthScope scope, Credentials credentials) {
    CredentialsCacheProvider.credentials.put(scope, credentials);
  }
  public void rememberCredentials(AuthScope scope, Credentials credentials)
  {
    setCredentials(scope,credentials);
    lastAccessTime.put(scope,System.currentTimeMillis());
  }

  static class ErrorCrendentials implements Credentials
  {
	    public String getPassword() {
	        return null;
	    }
	    public Principal getUserPrincipal() {
	        return null;
	    }
  }

  static class CancelCrendentials implements Credentials
  {
	    public String getPassword() {
	        return null;
	    }
	    public Principal getUserPrincipal() {
	        return null;
	    }
  }
}
