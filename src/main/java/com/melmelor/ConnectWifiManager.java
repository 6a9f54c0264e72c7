/*
 * Connects the device to a WPA2 Wi-Fi network by SSID and passphrase, choosing the method by
 * Android version. From Android Q on it asks ConnectivityManager for a matching Wi-Fi network and
 * binds the whole process to it once it is available. Below Q it reuses a saved configuration with
 * the same SSID, or adds a new WPA-PSK one, then enables it. Helper checks report whether Wi-Fi is
 * on and whether the current SSID matches.
 */
package com.melmelor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConnectWifiManager {
    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;

    public ConnectWifiManager(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * WifiInfo reports the SSID wrapped in double quotes, so MyNet is compared as "MyNet"; an SSID
     * that differs only in case gives false.
     */
    public boolean isWifiAlreadyConnect(String ssid, String password) {
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        String quotedSsid = String.format("\"%s\"", ssid);
        if(connectionInfo.getSSID().equals(quotedSsid)) return true;
        else return false;
    }

    public void connectWifi(String ssid, String password) {
        // Q is the level where WifiNetworkSpecifier exists, and the older branch relies on
        // WifiConfiguration calls that later levels restrict.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifiForQ(ssid, password);
        }
        else {
            connectWifiWithOldApi(ssid, password);
        }
    }

    private void connectWifiForQ(String ssid, String password) {
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        // Only WPA2 personal networks can be matched here; an open or WPA3 network will not
        // satisfy this specifier.
        builder.setSsid(ssid).setWpa2Passphrase(password);

        WifiNetworkSpecifier specifier = builder.build();

        // Dropping the INTERNET capability lets the request match a local network without internet
        // access.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        // The callback object is never unregistered here, so the request stays active after this
        // method returns.
        mConnectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                // Route the app's traffic through the requested Wi-Fi network
                mConnectivityManager.bindProcessToNetwork(network);
            }
        });
    }

    private void connectWifiWithOldApi(String ssid, String password) {
        // Saved configurations store ASCII SSIDs and passphrases in quotes, so both are quoted to
        // match the stored form and to be accepted by addNetwork.
        ssid = "\"" + ssid + "\"";
        password = "\"" + password + "\"";

        // Stays -1 when no saved configuration has this SSID, which selects the add branch below.
        int netId = -1;
        // The list is null while the Wi-Fi adapter is off; no saved configuration is found then.
        List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
        Iterator<WifiConfiguration> iterator = configurations != null ? configurations.iterator()
                : Collections.<WifiConfiguration>emptyIterator();
        while(iterator.hasNext()) {
            WifiConfiguration configuration = iterator.next();
            if(configuration.SSID.equals(ssid)) {
               netId = configuration.networkId;
                break;
            }
        }

        if(netId == -1) {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = ssid;
            configuration.preSharedKey = password;
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            netId = mWifiManager.addNetwork(configuration);
        }

        // Passing true also asks the system to disable the other saved networks so the device
        // joins this one.
        mWifiManager.enableNetwork(netId, true);
    }

    public boolean isWifiEnable() {
        return mWifiManager.isWifiEnabled();
    }
}
