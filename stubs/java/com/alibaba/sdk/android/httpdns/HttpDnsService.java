// Stand-in for Alibaba Cloud HTTPDNS's service (outside code): resolves hosts in the background
// with the system resolver (InetAddress) and answers from its cache. A probed host gets the first
// address that accepts a connection on the probe port. The system resolver has no HTTPS mode, so
// setHTTPSRequestEnabled is only reported in the log.
package com.alibaba.sdk.android.httpdns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.probe.IPProbeItem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one address per host with the time it was fetched, and treats an entry as expired after a
 * fixed 60 seconds, unlike the real service, whose entries follow the TTL its servers return.
 * Lookups run on one daemon thread. A host already being resolved is not queued again, and a
 * failed lookup leaves the old entry in place.
 */
public class HttpDnsService {
    private static final long TTL_MS = 60_000;

    private final Context context;
    private final Map<String, String> ips = new ConcurrentHashMap<>();
    private final Map<String, Long> times = new ConcurrentHashMap<>();
    private final Map<String, Integer> probePorts = new ConcurrentHashMap<>();
    private final Set<String> resolving = ConcurrentHashMap.newKeySet();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "httpdns");
        t.setDaemon(true);
        return t;
    });
    private List<String> preResolveHosts = new ArrayList<>();
    private BroadcastReceiver networkReceiver;
    private volatile boolean expiredIPEnabled;
    private volatile boolean logEnabled;
    private volatile boolean cachedIPEnabled;

    HttpDnsService(Context context) {
        this.context = context;
    }

    public void setExpiredIPEnabled(boolean enabled) {
        expiredIPEnabled = enabled;
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public void setHTTPSRequestEnabled(boolean enabled) {
        log("HTTPS requests " + enabled + " (resolving through the system resolver)");
    }

    public void setPreResolveAfterNetworkChanged(boolean enabled) {
        if (enabled && networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    for (String host : preResolveHosts) {
                        resolve(host);
                    }
                }
            };
            context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (!enabled && networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    public void setIPProbeList(List<IPProbeItem> list) {
        probePorts.clear();
        for (IPProbeItem item : list) {
            probePorts.put(item.getHostName(), item.getPort());
        }
    }

    public void setPreResolveHosts(ArrayList<String> hosts) {
        preResolveHosts = new ArrayList<>(hosts);
        for (String host : hosts) {
            resolve(host);
        }
    }

    /** Loads the addresses kept by an earlier run and keeps new ones while on. */
    public void setCachedIPEnabled(boolean enabled) {
        cachedIPEnabled = enabled;
        if (enabled) {
            for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
                String[] ipAndTime = String.valueOf(e.getValue()).split(",");
                if (!ips.containsKey(e.getKey())) {
                    ips.put(e.getKey(), ipAndTime[0]);
                    times.put(e.getKey(), Long.parseLong(ipAndTime[1]));
                }
            }
        }
    }

    /** Answers from the cache at once (null when nothing usable) and refreshes a missing or expired entry. */
    public String getIpByHostAsync(String host) {
        String ip = ips.get(host);
        boolean expired = ip == null || System.currentTimeMillis() - times.get(host) > TTL_MS;
        if (expired) {
            resolve(host);
        }
        return expired && !expiredIPEnabled ? null : ip;
    }

    private void resolve(final String host) {
        if (!resolving.add(host)) {
            return;
        }
        worker.execute(() -> {
            try {
                InetAddress[] all = InetAddress.getAllByName(host);
                String ip = all[0].getHostAddress();
                Integer port = probePorts.get(host);
                if (port != null) {
                    for (InetAddress address : all) {
                        try (Socket socket = new Socket()) {
                            socket.connect(new InetSocketAddress(address, port), 1000);
                            ip = address.getHostAddress();
                            break;
                        } catch (IOException e) {
                            log("probe " + address.getHostAddress() + ":" + port + " failed: " + e);
                        }
                    }
                }
                long now = System.currentTimeMillis();
                ips.put(host, ip);
                times.put(host, now);
                if (cachedIPEnabled) {
                    prefs().edit().putString(host, ip + "," + now).apply();
                }
                log("resolved " + host + " to " + ip);
            } catch (IOException e) {
                log("cannot resolve " + host + ": " + e);
            } finally {
                resolving.remove(host);
            }
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("httpdns_cache", Context.MODE_PRIVATE);
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d("HttpDns", message);
        }
    }
}
