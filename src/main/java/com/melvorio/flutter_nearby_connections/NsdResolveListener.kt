/*
 * Handles NsdManager resolve results for services found by NsdHelper's discovery: it drops this
 * device's own service and services on another port, unescapes the name, and posts the rest to the
 * listener on the main looper.
 */
package com.melvorio.flutter_nearby_connections

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

class NsdResolveListener(private val helper: NsdHelper) : NsdManager.ResolveListener {

    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.e("NsdHelper", "NSD Resolve failed $errorCode")
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        Log.e("NsdHelper", "NSD Resolve Succeeded. $serviceInfo")
        if (serviceInfo.serviceName == helper.serviceName) {
            return
        }
        // helper.port is the port given to startDiscovery, so only services on that port are
        // reported.
        if (serviceInfo.port != helper.port) {
            Log.d("NsdHelper", "NSD different port: " + helper.port + " service: " + serviceInfo.port)
            return
        }
        serviceInfo.serviceName = serviceInfo.serviceName.replace("\\032", " ")
        Log.e(
                "NsdHelper", "NSD Resolve Succeeded host. " + serviceInfo.host.hostAddress
        )
        Handler(Looper.getMainLooper()).post { helper.listener.onServiceResolved(serviceInfo) }
    }
}
