/*
 * Turns a URL into a list of java.net.Proxy objects and caches the list per URL string. The
 * http.proxyHost system property wins when set. Otherwise a proxy string is obtained by running
 * ProxyOutput in a child JVM with deploy.jar appended to its boot class path, then parsed from
 * entries such as "PROXY host:port" or "DIRECT" separated by ';'. Lists are cached even when
 * empty, so each URL is resolved once per process.
 */
package com.rennetix.common2.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public final class ProxyUtil {
  /**
   * This is a final class
   */
  private ProxyUtil() {
  }

  public static void main(String[] args) throws Exception
  {
    if(args.length <=0)
      return;

    String url = args[0];

    try
    {
      Collection<Proxy> proxies = getProxy(url);
      for(Proxy p:proxies)
      {
        System.out.println(p.toString());
      }
    }catch(Throwable t)
    {
      t.printStackTrace();
    }
  }

  private static final Map<String, Collection<Proxy>> proxyCache = new ConcurrentHashMap<String, Collection<Proxy>>();
  public static Collection<Proxy> getProxy(String url)
  {
    // Hits are read without locking. Misses lock the cache and getProxy0 checks again, so
    // concurrent misses for one URL compute only once.
    Collection<Proxy> proxies = proxyCache.get(url);
    if(proxies == null)
    {
      synchronized(proxyCache)
      {
        return getProxy0(url);        
      }
    }
    return proxies;
  }

  private static Collection<Proxy> getProxy0(String url)
  {
    Collection<Proxy> proxies = proxyCache.get(url);
    if(proxies != null)
    {
      return proxies;
    }

    proxies = new ArrayList<Proxy>();

    String envhost = System.getProperty("http.proxyHost");
    String envport = System.getProperty("http.proxyPort");

    if (envhost != null){
        // The port defaults to 80, so http.proxyHost=h alone gives an HTTP proxy at h:80. A
        // non-numeric port is printed and control falls through to the child process.
        envport = envport == null ? "80" : envport;
        try
        {
          Proxy p = new Proxy(Proxy.Type.HTTP,
                 new InetSocketAddress(envhost, Integer.parseInt(envport)));
          proxies.add(p);
          proxyCache.put(url, proxies);
          return proxies;
        }catch(Exception exp)
        {
          exp.printStackTrace();
        }
    }

    String proxyString;    
    // innerProxy holds the first non-null child answer and is reused for every later URL, so the
    // child JVM runs again only while it is still null.
    if(innerProxy == null)
      proxyString = innerGetProxy(url);
    else
      proxyString = innerProxy;
    if(proxyString == null || proxyString.trim().length() == 0 )
    {
      proxyCache.put(url, proxies);
      return proxies;
    }
    StringTokenizer st = new StringTokenizer(proxyString, ";");

    while(st.hasMoreTokens())
    {
      String token = st.nextToken();
      if("direct".equalsIgnoreCase(token.trim()))
      {
        proxies.add(Proxy.NO_PROXY);
        continue;
      }
      try
      {
        // For "SOCKS h:1080", i is 5 and j is 7, giving type SOCKS, host h and port 1080. Any
        // other type means HTTP, and a token without a space or ':' throws here and is skipped.
        int i = token.indexOf(" ");
        int j = token.indexOf(":");
        int l = token.length();
        String type = token.substring(0,i);
        String host = token.substring(i+1,j);
        String port = token.substring(j+1,l);
        Proxy.Type t = null;
        if("SOCKS".equalsIgnoreCase(type.trim()))
        {
          t = Proxy.Type.SOCKS;
        }else
        {
          t = Proxy.Type.HTTP;
        }
        Proxy p = new Proxy(t, new InetSocketAddress(host, Integer.parseInt(port)));
        proxies.add(p);
      }catch(Exception exp)
      {
        exp.printStackTrace();
      }
    }
    proxyCache.put(url, proxies);
    return proxies;
  }
  private static String innerProxy = null;

  private static String innerGetProxy(final String url)
  {
    String javaHome = System.getProperty("java.home");
    String os = System.getProperty("os.name");
    String classpath = System.getProperty("java.class.path");

    // The child uses the same Java home and class path as this process, with javaw.exe on Windows
    // and java elsewhere.
    final String executeProcedureName = os.toLowerCase().indexOf("windows") != -1 ? "javaw.exe" : "java";

    final String argClasspath = "-classpath";
    final String argCP = classpath;
    final String cmd = javaHome + File.separator + "bin" + File.separator + executeProcedureName;
    final String bootclasspath = javaHome + File.separator + "lib" + File.separator + "deploy.jar";

    final String [] proxyString = new String[1];
    final String[] cmds = {
        cmd,
        "-Xbootclasspath/a:" + bootclasspath , 
        argClasspath,
        argCP,
        "com.rennetix.common2.proxy.ProxyOutput",
        url
    };

    try
    {
      final Process p = Runtime.getRuntime().exec(cmds);

      // Both output streams are drained on their own threads while waitFor runs, so the child
      // cannot block on a full pipe. Only the first stdout line is kept, and stderr lines are
      // echoed with an [ERROR] prefix.
      Thread stdoutReader = new Thread(){
        public void run()
        {
          try
          {
            InputStream is = p.getInputStream();
            BufferedReader bis = new BufferedReader(new InputStreamReader(is));
            String line = null;
            if((line = bis.readLine()) != null)
            {
              proxyString[0] = line;
            }
          }catch(IOException ex)
          {
            ex.printStackTrace();
          }
        }
      };
      stdoutReader.start();

      Thread stderrReader = new Thread(){
        public void run()
        {
          try
          {
            InputStream is = p.getErrorStream();
            BufferedReader bis = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while((line = bis.readLine()) != null)
            {
              System.err.println("[ERROR]"+line);
            }
          }catch(IOException ex)
          {
            ex.printStackTrace();
          }
        }
      };

      stderrReader.start();
      p.waitFor();
      // Waiting for the stdout reader makes the line it stored visible below.
      stdoutReader.join();
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    // Stored even when null, which happens when the child printed nothing or could not be started.
    innerProxy = proxyString[0];
    return proxyString[0];
  }
}
