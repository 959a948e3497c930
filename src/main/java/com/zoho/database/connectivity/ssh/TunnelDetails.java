/*
 * Holds the settings for one SSH tunnel: the target host, port and user, the credentials for
 * password or private-key login, and flags for SOCKS proxying and for which SSH library to use.
 * Every field except the library choice is fixed at construction. The two constructors differ only
 * in whether a port-forwarding timeout is supplied; when it is not supplied, the timeout stays at
 * its initial 0.
 */
package com.zoho.database.connectivity.ssh;

public class TunnelDetails {
    /**
     * Read by the tunneled connection to pick the error code it reports and to decide whether the
     * SSH host is routed through the SOCKS proxy.
     */
    private final boolean isExtTunnel;
    private final String tunnelHost;
    private final int tunnelPort;
    private final String tunnelUser;
    /**
     * 0 selects password login with tunnelPassword; any other value makes the tunnel load the key
     * file at tunnelPrivateKeyLoc, unlocked with tunnelPassPhrase.
     */
    private final int tunnelAuthType;
    private final String tunnelPassword;
    private final String tunnelPrivateKeyLoc;
    private final String tunnelPassPhrase;
    /**
     * Only the JSch path reads this: 0 selects the forwarding call without a timeout, and a
     * nonzero value is passed as that call's last argument.
     */
    private int portForwardingTimeout = 0;
    private boolean needSocksProxy;
    /**
     * The only mutable setting. The connection copies it once in its constructor, so
     * setUseApacheLibrary has no effect on a connection that is already built.
     */
    private boolean useApacheLibrary;

    public TunnelDetails(boolean isExtTunnel, String tunnelHost, int tunnelPort, String tunnelUser, int tunnelAuthType,
                         String tunnelPassword, String tunnelPrivateKeyLoc, String tunnelPassPhrase, int portForwardTimeout, boolean needSocksProxy, boolean useApacheLibrary) {
        this.isExtTunnel = isExtTunnel;
        this.tunnelHost = tunnelHost;
        this.tunnelPort = tunnelPort;
        this.tunnelUser = tunnelUser;
        this.tunnelAuthType = tunnelAuthType;
        this.tunnelPassword = tunnelPassword;
        this.tunnelPrivateKeyLoc = tunnelPrivateKeyLoc;
        this.tunnelPassPhrase = tunnelPassPhrase;
        this.portForwardingTimeout = portForwardTimeout;
        this.needSocksProxy = needSocksProxy;
        this.useApacheLibrary = useApacheLibrary;
    }

    /**
     * Leaves portForwardingTimeout at 0.
     */
    public TunnelDetails(boolean isExtTunnel, String tunnelHost, int tunnelPort, String tunnelUser, int tunnelAuthType,
                         String tunnelPassword, String tunnelPrivateKeyLoc, String tunnelPassPhrase, boolean needSocksProxy, boolean useApacheLibrary) {
        this.isExtTunnel = isExtTunnel;
        this.tunnelHost = tunnelHost;
        this.tunnelPort = tunnelPort;
        this.tunnelUser = tunnelUser;
        this.tunnelAuthType = tunnelAuthType;
        this.tunnelPassword = tunnelPassword;
        this.tunnelPrivateKeyLoc = tunnelPrivateKeyLoc;
        this.tunnelPassPhrase = tunnelPassPhrase;
        this.needSocksProxy = needSocksProxy;
        this.useApacheLibrary = useApacheLibrary;
    }

    public boolean getIsExtTunnel() {
        return isExtTunnel;
    }

    public String getTunnelHost() {
        return tunnelHost;
    }

    public int getTunnelPort() {
        return tunnelPort;
    }

    public String getTunnelUser() {
        return tunnelUser;
    }

    public int getTunnelAuthType() {
        return tunnelAuthType;
    }

    public String getTunnelPassword() {
        return tunnelPassword;
    }

    public String getTunnelPrivateKeyLoc() {
        return tunnelPrivateKeyLoc;
    }

    public String getTunnelPassPhrase() {
        return tunnelPassPhrase;
    }

    public int getPortForwardingTimeout() {
        return portForwardingTimeout;
    }

    public boolean getNeedSocksProxy() {
        return needSocksProxy;
    }

    public boolean getUseApacheLibrary() {
        return useApacheLibrary;
    }

    public void setUseApacheLibrary(boolean useApacheLibrary) {
        this.useApacheLibrary = useApacheLibrary;
    }
}
