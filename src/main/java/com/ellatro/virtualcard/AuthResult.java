/*
 * Holds the auth string, server address and SSL port that VirtualCardConnection.requestAuth
 * returns for agent-connector cards, together with the connection that produced them.
 */
package com.ellatro.virtualcard;

class AuthResult
{
	final VirtualCardConnection owner;
	private String auth;
	private String ip;
	private int sslPort;
	
	AuthResult(VirtualCardConnection parentCard, String authData, String serverAddress, int portNumber)
	{
		owner = parentCard;
		auth = null;
		ip = null;
		sslPort = 0;
		
		auth = authData;
		ip = serverAddress;
		sslPort = portNumber;
	}
	
	String getAuth()
	{
		return auth;
	}
	
	String getIp()
	{
		return ip;
	}
	
	int getSslPort()
	{
		return sslPort;
	}
}
