package com.zoho.database.connectivity.socks;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SOCKS5 proxy settings, read from the system properties {@code zdb.socks.proxies} (host:port, comma separated),
 * {@code zdb.socks.user} and {@code zdb.socks.password}.
 */
public class SocksProxyAPI {
    private static final Set<SocketAddress> FAILED_ENTRIES = ConcurrentHashMap.newKeySet();

    /** The proxies not reported as failed, or all of them while every one has failed. */
    public static List<Proxy> getProxies() {
        List<Proxy> all = new ArrayList<>();
        List<Proxy> live = new ArrayList<>();
        for (String entry : System.getProperty("zdb.socks.proxies", "").split(",")) {
            int colon = entry.lastIndexOf(':');
            if (colon > 0) {
                InetSocketAddress address = new InetSocketAddress(entry.substring(0, colon).trim(),
                        Integer.parseInt(entry.substring(colon + 1).trim()));
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, address);
                all.add(proxy);
                if (!FAILED_ENTRIES.contains(address)) {
                    live.add(proxy);
                }
            }
        }
        return live.isEmpty() ? all : live;
    }

    public static void addFailedEntry(SocketAddress proxyAddress) {
        FAILED_ENTRIES.add(proxyAddress);
    }

    public static void resetFailedEntryMap() {
        FAILED_ENTRIES.clear();
    }

    public static String getUser() {
        return System.getProperty("zdb.socks.user", "");
    }

    public static String getPassword() {
        return System.getProperty("zdb.socks.password", "");
    }
}
