/*
 * Hands out LDAP connections from one static pool created at class load from the host and port
 * properties, holding between 1 and 1000 connections. getConnection borrows a pooled connection
 * and reconnects it to the host in the given URL; closeConnection must be called afterwards to
 * return it. If pool creation fails, the error is only logged and connPool stays null.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.IOUtil;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.util.ConnectionPool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectLDAP {
	private static final Log log = LogFactory.getLog(ConnectLDAP.class);
		
	private static final String HOST = IOUtil.getProperty("rennetix.common.security.ldap.pool.host");
	
	/**
	 * A non-numeric port property makes parseInt throw during class initialization, before the
	 * pool is attempted.
	 */
	private static final int PORT = Integer.parseInt(IOUtil.getProperty("rennetix.common.security.ldap.pool.port"));
	
	private static final int MIN_CONN_SIZE = 1;
	
	private static final int MAX_CONN_SIZE = 1000;
	
	private static final String USER_ID = "";
	
	private static final String PASSWORD = "";
	
	private static ConnectionPool connPool;
	
	static {
		try {
			connPool = new ConnectionPool(MIN_CONN_SIZE, MAX_CONN_SIZE, HOST, PORT);
		} catch (LDAPException e) {
			String message = "Failed to init Ldap connection pool";
            if (log.isErrorEnabled()) {
                log.error(message, e);
            }
		}
	}
	
	public static ConnectionPool getConnectionPool() { 
		return connPool; 
	}
	
	/**
	 *从连接池中获取连接
	 * @param url ldap地址
	 * @e.g. ldap://ldap.example:389
	 * @return LDAP连接
	 * @throws LDAPException
	 */
	public static LDAPConnection getConnection(String url) throws LDAPException {
		if(url==null){
			throw new RuntimeException("the ldap address is null!");
		}
		int lastindex = url.lastIndexOf(":");
		int port = Integer.parseInt(url.substring(lastindex+1, url.length()));
		
		int firstindex = url.indexOf(":");
		String host = url.substring(firstindex+3, lastindex);
		System.out.println("host="+host);
		System.out.println("port="+port);
		
		// The pooled connection is reconnected to the requested host and port, using the fixed
		// credentials. If that fails, the connection goes back to the pool.
		LDAPConnection conn = getConnectionPool().getConnection();
		try {
			conn.connect(host, port, USER_ID, PASSWORD);
		} catch (LDAPException e) {
			closeConnection(conn);
			throw e;
		}
		return conn;
	}
	
	/**
	 * 将连接放回连接池
	 * @param conn
	 */
	public static void closeConnection(LDAPConnection conn) {
		getConnectionPool().close(conn);
	}
}
