/*
 * Drives MobileDiscoveryService through a hand-made MobileDiscoverySession whose events the test
 * fires directly. The service's factory lambda receives the DiscoveryEvents sink and returns the
 * session that holds it, so service.start must run before any event call. Found records are merged
 * into one DiscoveredDevice per advertisement hint, resolve asks the session again for each record
 * key, and any status other than SEARCHING clears the list. stop closes the session and leaves the
 * status STOPPED.
 */
package com.fenlefen.minedrop.device

import com.fenlefen.minedrop.transfer.TransferContentKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MobileDiscoveryServiceTest {
    /**
     * The hint is one character repeated 32 times, so advertisements built with the same character
     * merge into one device.
     */
    private fun advertisement(name: String, hint: Char, port: Int) =
        DeviceAdvertisement(name, hint.toString().repeat(32), port, setOf(2), setOf(TransferContentKind.FILE), true)

    /**
     * The endpoint takes its port from the advertisement, so a record with a changed port also
     * carries that port.
     */
    private fun record(key: String, advertisement: DeviceAdvertisement, host: String) =
        DiscoveryRecord(key, advertisement, setOf(DeviceEndpoint(host, advertisement.port)))

    /** The platform's browse session, handed in as the phone app hands in its own. */
    private class Session : MobileDiscoverySession {
        // Set by the factory lambda; reading it before service.start throws
        // UninitializedPropertyAccessException.
        lateinit var events: DiscoveryEvents
        // Keys not in this map resolve to null, which is how the test marks records that no longer
        // resolve.
        val resolved = mutableMapOf<String, DiscoveryRecord?>()
        var closed = false
        override suspend fun resolve(key: String): DiscoveryRecord? = resolved[key]
        override fun close() {
            closed = true
        }
    }

    @Test
    fun `records merge by hint, the own advertisement is ignored and leaving SEARCHING drops them`() = runBlocking {
        val session = Session()
        // The factory ignores its first argument and stores the events sink on the session.
        val service = MobileDiscoveryService { _, events -> session.also { it.events = events } }
        val own = advertisement("Ben", 'a', 4000)
        service.start(own)
        session.events.status(DiscoveryStatus.SEARCHING)
        // This record has the same hint as the service's own advertisement, so it must not appear
        // among the devices.
        session.events.found(record("own", own, "10.0.0.1"))
        val phone = advertisement("Telefon", 'b', 5000)
        session.events.found(record("wifi", phone, "10.0.0.2"))
        session.events.found(record("v6", phone, "fe80::2"))
        // An older port from a stale record is left out of the merged endpoints.
        session.events.found(record("stale", phone.copy(port = 4999), "10.0.0.3"))
        session.events.found(record("wifi2", phone, "10.0.0.4"))
        // single() checks that the four phone records collapse into one device and that the own
        // record added none.
        val device = service.state.value.devices.single()
        assertEquals("mdns:${"b".repeat(32)}", device.serviceId)
        assertEquals(setOf("10.0.0.2", "fe80::2", "10.0.0.4"), device.endpoints.map { it.host }.toSet())

        // resolve asks the session again and drops what no longer resolves.
        session.resolved["wifi"] = record("wifi", phone, "10.0.0.9")
        val resolved = service.resolve(device.serviceId)!!
        assertEquals(setOf("10.0.0.9"), resolved.endpoints.map { it.host }.toSet())

        // After this status the list is empty, and later found events are not added.
        session.events.status(DiscoveryStatus.NETWORK_UNAVAILABLE)
        assertTrue(service.state.value.devices.isEmpty())
        session.events.found(record("late", phone, "10.0.0.5"))
        assertTrue(service.state.value.devices.isEmpty())
        // resolve also returns null for the cleared device, even though the session still maps
        // "wifi".
        assertNull(service.resolve(device.serviceId))

        service.stop()
        assertTrue(session.closed)
        assertEquals(DiscoveryStatus.STOPPED, service.state.value.status)
    }
}
