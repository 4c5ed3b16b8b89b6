// Stand-in for the local network's DNS-SD, which can't be had under Robolectric: a shadow of
// android.net.nsd.NsdManager that joins every NsdManager of this process as one local network.
// A registered service is found by each discovery of its type and resolves to this machine's
// loopback address. Named in src/test/resources/robolectric.properties.
package stubs

import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class LocalNetworkNsdManager : ShadowNsdManager() {

    private class Discovery(val serviceType: String, val executor: Executor)

    companion object {
        private val services = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discoveries = LinkedHashMap<NsdManager.DiscoveryListener, Discovery>()

        private fun sameType(a: String, b: String) = a.removeSuffix(".") == b.removeSuffix(".")

        // What a discovery hears of a service: its name and type, not yet its host and port.
        private fun found(service: NsdServiceInfo) = NsdServiceInfo().apply {
            serviceName = service.serviceName
            serviceType = service.serviceType
        }
    }

    // The three-argument registerService reaches this overload on SDK 33 and later.
    @Implementation(minSdk = 33)
    override fun registerService(
        serviceInfo: NsdServiceInfo, protocolType: Int, executor: Executor,
        listener: NsdManager.RegistrationListener
    ) {
        val service = NsdServiceInfo(serviceInfo)
        services[listener] = service
        executor.execute { listener.onServiceRegistered(NsdServiceInfo(service)) }
        for ((discoveryListener, discovery) in discoveries.entries.toList()) {
            if (sameType(discovery.serviceType, service.serviceType)) {
                discovery.executor.execute { discoveryListener.onServiceFound(found(service)) }
            }
        }
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) {
        val service = services.remove(listener) ?: throw IllegalArgumentException("listener not registered")
        listener.onServiceUnregistered(NsdServiceInfo(service))
        for ((discoveryListener, discovery) in discoveries.entries.toList()) {
            if (sameType(discovery.serviceType, service.serviceType)) {
                discovery.executor.execute { discoveryListener.onServiceLost(found(service)) }
            }
        }
    }

    // The three-argument discoverServices reaches this overload on SDK 33 and later.
    @Implementation(minSdk = 33)
    override fun discoverServices(
        serviceType: String, protocolType: Int, network: Network?, executor: Executor,
        listener: NsdManager.DiscoveryListener
    ) {
        discoveries[listener] = Discovery(serviceType, executor)
        executor.execute { listener.onDiscoveryStarted(serviceType) }
        for (service in services.values.toList()) {
            if (sameType(serviceType, service.serviceType)) {
                executor.execute { listener.onServiceFound(found(service)) }
            }
        }
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val discovery = discoveries.remove(listener) ?: throw IllegalArgumentException("listener not registered")
        discovery.executor.execute { listener.onDiscoveryStopped(discovery.serviceType) }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val service = services.values.firstOrNull {
            it.serviceName == serviceInfo.serviceName && sameType(it.serviceType, serviceInfo.serviceType)
        }
        if (service == null) {
            listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
            return
        }
        val resolved = NsdServiceInfo(service)
        resolved.host = InetAddress.getLoopbackAddress()
        listener.onServiceResolved(resolved)
    }
}
