/*
 * Sends sockets for registered hosts through the SOCKS5 proxies listed by SocksProxyAPI, by
 * wrapping the JVM-wide default ProxySelector. Every URI for any other host is passed to the
 * selector that was the default before. The first call to addHostToSocksProxy installs the wrapper
 * and a SOCKS5 Authenticator. Later calls only add hosts. close clears the hosts and puts the
 * earlier selector back, so the next add installs a fresh wrapper. Both methods are synchronized
 * on the class so that installing and restoring cannot interleave.
 */
package com.zoho.database.connectivity.socks;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes the sockets to chosen hosts through the SOCKS5 proxy of {@link SocksProxyAPI}; all other sockets keep the
 * route they had.
 */
public class SocksProxyConnection {
    /**
     * Host names exactly as URI.getHost returns them; the selector and connectFailed read this set
     * on every lookup.
     */
    private static final Set<String> HOSTS = ConcurrentHashMap.newKeySet();
    /**
     * Non-null exactly while the wrapper is installed; it doubles as the "already installed" flag.
     */
    private static ProxySelector previousSelector;

    public static synchronized void addHostToSocksProxy(List<String> hosts) {
        HOSTS.addAll(hosts);
        if (previousSelector != null) {
            return;
        }
        ProxySelector previous = ProxySelector.getDefault();
        previousSelector = previous;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only "socket" URIs, the ones plain Socket connections ask about, go through
                // SOCKS; other schemes to the same host are delegated.
                return "socket".equals(uri.getScheme()) && HOSTS.contains(uri.getHost())
                        ? SocksProxyAPI.getProxies() : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                // Recording the failed proxy lets getProxies drop it on the next lookup, until
                // every listed proxy has failed.
                if (HOSTS.contains(uri.getHost())) {
                    SocksProxyAPI.addFailedEntry(sa);
                } else {
                    previous.connectFailed(uri, sa, ioe);
                }
            }
        });
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Credentials are offered only for SOCKS5 requests; returning null for anything
                // else leaves other authentication prompts unanswered here.
                return "SOCKS5".equals(getRequestingProtocol())
                        ? new PasswordAuthentication(SocksProxyAPI.getUser(), SocksProxyAPI.getPassword().toCharArray())
                        : null;
            }
        });
    }

    public static synchronized void close() {
        HOSTS.clear();
        if (previousSelector != null) {
            ProxySelector.setDefault(previousSelector);
            previousSelector = null;
        }
    }
}
