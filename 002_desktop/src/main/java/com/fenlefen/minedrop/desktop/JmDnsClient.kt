/*
 * Publishes this device on mDNS and watches for other services of the same discovery type, backed
 * by one JmDNS instance bound to a single local address. When a peer appears, a resolve is
 * requested, and only complete results reach the resolved callback as MdnsRecord values. Removals
 * and unrecoverable I/O errors go to the removed and failed callbacks. publish may be called
 * repeatedly, and close tears everything down once.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DiscoveryTxt
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.util.UUID
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

internal class JmDnsClient(
    address: InetAddress,
    resolved: (MdnsRecord) -> Unit,
    removed: (String) -> Unit,
    failed: (Throwable) -> Unit,
) : MdnsClient {
    /**
     * A random name per client, used both for the bind address and as the JmDNS name.
     */
    private val hostName = "minedrop-${UUID.randomUUID()}"
    private val dns = JmDNS.create(
        mdnsBindAddress(address, hostName),
        hostName,
    )
    /**
     * The currently registered service: null before the first publish and after close.
     */
    private var published: ServiceInfo? = null
    private val listener = object : ServiceListener {
        // Resolution is asynchronous, and results come back later through serviceResolved.
        override fun serviceAdded(event: ServiceEvent) = dns.requestServiceInfo(
            DiscoveryTxt.QUALIFIED_TYPE,
            event.name,
            true,
            0L,
        )

        override fun serviceRemoved(event: ServiceEvent) = removed(event.name)

        override fun serviceResolved(event: ServiceEvent) {
            // Events without data are skipped, so callers never see a partial record.
            if (event.info.hasData()) resolved(event.info.record())
        }
    }

    init {
        try {
            // JmDNS calls this delegate when it cannot recover from an I/O error.
            dns.setDelegate { _, _ -> failed(IOException("mDNS I/O recovery failed")) }
            dns.addServiceListener(DiscoveryTxt.QUALIFIED_TYPE, listener)
        } catch (failure: Throwable) {
            // The JmDNS instance already exists at this point, so it is closed before rethrowing.
            dns.close()
            throw failure
        }
    }

    override fun publish(advertisement: DeviceAdvertisement) {
        val properties = DiscoveryTxt.encode(advertisement)
        val existing = published
        // With the same port, only the TXT data changes. For example, publishing on port 5000
        // twice updates the text in place, while a later publish on 5001 unregisters and registers
        // again.
        if (existing != null && existing.port == advertisement.port) {
            existing.setText(properties)
            return
        }
        published?.let(dns::unregisterService)
        val next = ServiceInfo.create(
            DiscoveryTxt.QUALIFIED_TYPE,
            DiscoveryTxt.instanceName(advertisement.identityHint),
            advertisement.port,
            0,
            0,
            properties,
        )
        dns.registerService(next)
        published = next
    }

    /**
     * Blocks for up to 2000 ms and returns null if nothing resolves in time.
     */
    override fun resolve(name: String): MdnsRecord? =
        dns.getServiceInfo(DiscoveryTxt.QUALIFIED_TYPE, name, true, 2000L)?.record()

    override fun close() {
        // The listener is removed first so that no callbacks fire during teardown.
        dns.removeServiceListener(DiscoveryTxt.QUALIFIED_TYPE, listener)
        try {
            published?.let(dns::unregisterService)
            published = null
        } finally {
            // Runs even if unregistering throws.
            dns.close()
        }
    }

    private fun ServiceInfo.record() = MdnsRecord(
        name = name,
        type = type,
        port = port,
        properties = propertyNames.toList().associateWith { key ->
            getPropertyBytes(key) ?: ByteArray(0)
        },
        addresses = inetAddresses.toList(),
    )
}

// Same address bytes under the given host name, keeping any IPv6 scope.
internal fun mdnsBindAddress(address: InetAddress, hostName: String): InetAddress = when (address) {
    is Inet6Address if address.scopedInterface != null -> Inet6Address.getByAddress(
        hostName,
        address.address,
        address.scopedInterface,
    )
    is Inet6Address -> Inet6Address.getByAddress(
        hostName,
        address.address,
        address.scopeId,
    )
    else -> InetAddress.getByAddress(hostName, address.address)
}
