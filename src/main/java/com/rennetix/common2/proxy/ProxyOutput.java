/*
 * Works out the proxy that the Java deployment settings choose for a URL and prints it as text. It
 * does this by running JavaScript through the JDK script engine with the com.sun.deploy
 * configuration, proxy and service packages imported. The static block creates one engine and one
 * shared context; getProxy, manual and browser all put their inputs into the same engine-scope
 * bindings and evaluate there, so each method sets url itself before use. getProxy computes both
 * the manual and browser answers, then returns one of them, or Direct, according to the configured
 * proxy type. main prints the answer for its first argument, or an empty line on any failure;
 * ProxyUtil reads that first output line from a child process.
 */
package com.rennetix.common2.proxy;

import java.net.URL;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

public final class ProxyOutput { 
  private static ScriptEngineManager factory = null;
  private static ScriptEngine engine = null;
  private static ScriptContext newContext = new SimpleScriptContext();
  static
  {
      factory = new ScriptEngineManager();
      engine = factory.getEngineByName("JavaScript");
      engine.setContext(newContext);
      try
      {
          // mozilla_compat.js supplies importPackage to the engine. Any failure here is rethrown,
          // so the class fails to initialise.
          engine.eval("load('nashorn:mozilla_compat.js');");
          engine.eval("importPackage(com.sun.deploy.config);importPackage(com.sun.deploy.net.proxy);importPackage(com.sun.deploy.services);");
          engine.eval("importPackage(java.net);importPackage(java.util);");
      }
      catch (Exception e) {
        throw new RuntimeException(e);
    }
  }

  private ProxyOutput(){}

  public static void main(String[] args)
  {    
    try
    {
      if (args.length > 0)
        System.out.println(getProxy(args[0]));
    } catch (Exception exp)
    {
      System.out.println("");
    }
  }

  public static String getProxy(String url) throws Exception
  {
    // Both answers are computed before the type is known, so a failure in either, such as an
    // unsupported OS in browser, makes the whole call throw.
    Bindings engineScope = newContext.getBindings(ScriptContext.ENGINE_SCOPE);
    engineScope.put("url", url);
    String manual = manual(url);
    String browse = browser(url);
    engineScope.put("manual", manual);
    engineScope.put("browse", browse);
    // The type is compared as strings after +'' conversion. A type other than none, manual or
    // browser leaves result null.
    return (String)engine.eval("var connection = Config.getIntProperty(Config.PROX_TYPE_KEY)+'';"+
            "var result = null;"+
            "if(connection == Config.PROX_TYPE_NONE+'') {"+
            "   result = 'Direct'; "+
            "}else if(Config.PROX_TYPE_MANUAL+'' == connection){"+
            "   result = manual; "+
            "}else if(Config.PROX_TYPE_BROWSER+'' == connection){"+
            "   result = browse; "+
            "}   result ", engineScope);
  }

  private static String getOS()
  {
    return System.getProperty("os.name");
  }

  private static boolean isWindows()
  {
    String os = getOS();
    // Matches by substring after lower-casing, so any os.name containing windows counts.
    if(os != null && os.trim().toLowerCase().indexOf("windows") != -1) return true;
    return false;
  }

  private static boolean isMac()
  {
    String os = getOS();
    if(os != null && os.trim().toLowerCase().indexOf("mac") != -1) return true;
    return false;
  }

  private static boolean isLinux()
  {
   String os = getOS();
    if(os != null && os.trim().toLowerCase().indexOf("linux") != -1) return true;
    return false;
  }
  private static String browser(String url) throws Exception
  {
     Bindings engineScope = newContext.getBindings(ScriptContext.ENGINE_SCOPE);
     // Bound as a java.net.URL here, replacing the string that getProxy and manual bind under the
     // same name.
     engineScope.put("url", new URL(url));     
     boolean isWindows = isWindows();
     boolean isLinux = isLinux();
     engineScope.put("isWindows", isWindows);
     engineScope.put("isLinux", isLinux);    
     // On Linux the browser service class must be present; without it the answer is an empty
     // string rather than an error.
     if(isLinux)
     {
        try
        {
           Class.forName("sun.plugin.services.MNetscape6BrowserService");
        }catch(ClassNotFoundException exp)
        {
          return "";
        }
     }
    // Tries getProxyInfo first; if that throws, getProxyList is used and update10 switches parsing
    // to java.net.Proxy objects. In that branch an entry becomes SOCKS or PROXY followed by
    // host:port, or DIRECT. In the other branch the prefix is followed by the object's toString
    // text and two ';', which ProxyUtil's StringTokenizer treats as one separator. Only the final
    // ';' is trimmed.
    return (String)engine.eval("if(isWindows){" +
            "    ServiceManager.setService(PlatformType.STANDALONE_TIGER_WIN32);" +
            "} else if (isLinux) {" +
            "    ServiceManager.setService(PlatformType.NETSCAPE6_UNIX);" +
            "} else {" +
            "    throw new Error('Not supported yet!');" +
            "}" +
            "var update10 = false;" +
            "DynamicProxyManager.reset();" +
            "var list = new ArrayList();" +
            "try{" +
            "   list = DynamicProxyManager.getProxyInfo(url);" +
            "}catch(e){" +
            "   try{" +
            "       list = DynamicProxyManager.getProxyList(url,false);" +
            "       update10 = true;" +
            "   }catch(e2){" +
            "   }" +
            "}" +            
            "var sb = '';" +
            "for (var i = 0 ; i<list.size();i++) {" +
            "   var pi = list.get(i);" +
            "    if(!update10){" +
            "        var p = pi;" +
            "        if (p.isProxyUsed()) {" +
            "            if (p.getProxy()) {" +
            "               sb += 'PROXY ';" +
            "            } else {" +
            "               sb += 'SOCKS ';" +
            "            }" +
            "        }" +
            "        sb += pi.toString();" +
            "        sb += ';';" +
            "    }else{" +
            "       var p = pi;" +
            "       if(p.type() == Proxy.Type.SOCKS){" +
            "           sb += 'SOCKS ';" +
            "       }else if(p.type() == Proxy.Type.HTTP){" +
            "           sb +='PROXY ';" +
            "       }else{" +
            "           sb +='DIRECT';" +
            "      }" +
            "      var add = p.address();" +
            "      if(add instanceof InetSocketAddress){" +
            "          var ad = add;" +
            "          var ip = ad.getAddress() && ad.getAddress().getHostAddress();" +
            "          if(!ip){" +
            "              ip = ad.getHostName();" +
            "          }" +
            "          sb += ip;" +
            "          sb +=':';" +
            "          sb += ad.getPort();" +
            "}" +
            "    }" +
            "    sb+=';'; " +
            "} " +
            "if (sb) {" +
            "     sb = sb.substring(0, sb.length - 1);" +
            " } " +
            "sb;",engineScope);
  }

    private static String manual(String url) throws Exception {
        Bindings engineScope = newContext.getBindings(ScriptContext.ENGINE_SCOPE);
        engineScope.put("url", url);
        // Defines getManualProxy in the shared bindings, where the next eval finds it. It returns
        // null unless both the host and the port property are set.
        engine.eval("var getManualProxy = function(prefix,hostKey,portKey){;" +
                                    "var host = Config.getProperty(hostKey);" +
                                    "var port = Config.getProperty(portKey); " +
                                    "if ( !host || !port ) {" +
                                    " return null;" +
                                "}else{" +
                                " return prefix + ' ' + host + ':' + port;}}", engineScope);
        // The protocol is the text before the first ':'. For an https URL the HTTPS proxy keys are
        // tried first and the SOCKS keys next; for example, host h and port 8080 give "PROXY
        // h:8080". http uses the HTTP keys in the same way.
        return (String)engine.eval("var protocol = url.substring(0, url.indexOf(':'));" +
                                    "if ('https' == (protocol.toLowerCase())) {" +
                                    "var proxy = getManualProxy('PROXY',Config.PROX_HTTPS_HOST_KEY,Config.PROX_HTTPS_PORT_KEY);" +
                                    "if(proxy){" +
                                    "proxy" +
                                    "}else{" +
                                    "getManualProxy('SOCKS',Config.PROX_SOX_HOST_KEY,Config.PROX_SOX_PORT_KEY);" +
                                   "}" +
                                   "}" +
                                   "else if('http'.equals(protocol.toLowerCase())) {" +
                                    "var proxy = getManualProxy('PROXY',Config.PROX_HTTP_HOST_KEY,Config.PROX_HTTP_PORT_KEY);" +
                                     "if(proxy){proxy;}else{" +
                                    "getManualProxy('SOCKS',Config.PROX_SOX_HOST_KEY,Config.PROX_SOX_PORT_KEY);" +
                                    "}" +
                                    "}"
                                    ,engineScope);
    }

    /**
     * Returns the constant Direct without looking at url.
     */
    private static String auto(String url) throws Exception {
        return "Direct";
    }
}
