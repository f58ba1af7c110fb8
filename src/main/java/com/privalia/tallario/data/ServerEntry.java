package com.privalia.tallario.data;

/**
 * Where and as whom the voice client logs in: server address and ports, the nickname others see in
 * the call, the voice account and whether the connection is encrypted.
 */
public class ServerEntry {
    public String ipaddr = "";
    public int tcpport;
    public int udpport;
    public String nickname = "";
    public String username = "";
    public String password = "";
    public boolean encrypted;
}
