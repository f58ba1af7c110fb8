// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.dns.HostAddress;

/**
 * Where and how to connect: the host list (first the given host, then the fallbacks), security
 * and login behaviour, the stored login info used to log in again after a reconnect, and the
 * fork's device id, token and device info sent with every login.
 */
public class ConnectionConfiguration {

    /** TLS policy; the stand-in server offers no TLS, so "enabled" means plain TCP there. */
    public enum SecurityMode {
        required, enabled, disabled
    }

    private final String serviceName;
    private final List<HostAddress> hostAddresses = new ArrayList<>();
    private SecurityMode securityMode = SecurityMode.enabled;
    private boolean reconnectionAllowed = true;
    private boolean rosterLoadedAtLogin = true;
    private boolean saslAuthenticationEnabled = true;
    private boolean sendPresence = true;
    private boolean debuggerEnabled = false;
    private String username;
    private String password;
    private String resource;
    private String deviceId;
    private String token;
    private String deviceInfo;

    public ConnectionConfiguration(String host, int port) {
        this.serviceName = host;
        hostAddresses.add(new HostAddress(host, port));
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getHost() {
        return hostAddresses.get(0).getHost();
    }

    public int getPort() {
        return hostAddresses.get(0).getPort();
    }

    /** Adds a fallback host tried after the ones already listed (duplicates are ignored). */
    public synchronized void addHostAddress(String host, int port) {
        HostAddress h = new HostAddress(host, port);
        if (!hostAddresses.contains(h)) hostAddresses.add(h);
    }

    /** Moves the given host (when listed) to the front, so it is tried first. */
    public synchronized void resetHostAddressOrder(HostAddress first) {
        if (first != null && hostAddresses.remove(first)) hostAddresses.add(0, first);
    }

    public synchronized List<HostAddress> getHostAddresses() {
        return new ArrayList<>(hostAddresses);
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }

    public void setReconnectionAllowed(boolean reconnectionAllowed) {
        this.reconnectionAllowed = reconnectionAllowed;
    }

    public boolean isRosterLoadedAtLogin() {
        return rosterLoadedAtLogin;
    }

    public void setRosterLoadedAtLogin(boolean rosterLoadedAtLogin) {
        this.rosterLoadedAtLogin = rosterLoadedAtLogin;
    }

    public void setSASLAuthenticationEnabled(boolean enabled) {
        this.saslAuthenticationEnabled = enabled;
    }

    public boolean isSendPresence() {
        return sendPresence;
    }

    public void setSendPresence(boolean sendPresence) {
        this.sendPresence = sendPresence;
    }

    public boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }

    public void setDebuggerEnabled(boolean debuggerEnabled) {
        this.debuggerEnabled = debuggerEnabled;
    }

    /** The credentials used when the connection logs in again by itself (reconnect). */
    public void setLoginInfo(String username, String password, String resource) {
        this.username = username;
        this.password = password;
        this.resource = resource;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getResource() {
        return resource;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }
}
