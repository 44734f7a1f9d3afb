/*
 * Runs the older phone flow against a Device acting as the desktop. The phone pairs through the
 * desktop's legacy QR offer with Connector.pair, opens sessions with Connector.open and pushes
 * photos with Sender.send to the desktop's legacy receiver. The phone is only a bare store. A
 * shared AtomicLong clock drives offer expiry, the desktop's approveLegacy decides each offer, and
 * received files are read back from the desktop's destination folder and compared byte for byte.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.Connector
import com.fenlefen.minedrop.session.HandshakeRejected
import com.fenlefen.minedrop.session.PairUri
import com.fenlefen.minedrop.session.PairingOffer
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.store.openStore
import com.fenlefen.minedrop.wire.AssetMeta
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** The older phone app's path: legacy QR pairing, then Sender.send to the desktop's receiver. */
class LegacyPhoneTest {
    /**
     * Shared by every desktop made in one test; advancing it ages every offer created with it.
     */
    private val clock = AtomicLong(1_000_000)

    /**
     * Passing offerClock makes the Device create a legacy pairing offer once its port is bound.
     */
    private fun desktop() = Device("Masaüstü", offerClock = { clock.get() })

    private fun uri(desktop: Device) = PairUri.parse(desktop.offer!!.uri)

    private fun received(desktop: Device): Map<String, ByteArray> = Files.walk(desktop.destination).use { paths ->
        paths.filter { it.isRegularFile() && ".minedrop-partial" !in it.toString() }.toList()
            .associate { it.name to Files.readAllBytes(it) }
    }

    @Test
    fun `a phone pairs with the legacy QR once, and a wrong key, expired or revoked offer is refused`() = runTest {
        val phone = openStore(Files.createTempDirectory("phone").toString())
        val desktop = desktop()
        val good = uri(desktop)
        // Replaces the s value with 43 'A' characters, so the URI still parses and the refusal
        // must come from the handshake.
        val wrongKey = PairUri.parse(good.build().replace(Regex("s=[^&]+"), "s=" + "A".repeat(43)))
        assertFailsWith<HandshakeRejected> { Connector.pair(wrongKey, phone, "Telefon") }
        // The failed attempt did not use up the offer.
        val peer = Connector.pair(good, phone, "Telefon")
        assertEquals("Masaüstü", peer.name)
        // The identity lambda throws if called, so this also checks that pairing already created
        // the phone's identity.
        assertEquals("Telefon", assertNotNull(desktop.store.peerByKey(phone.identity { error("") }.publicKey)).name)
        // A second pairing with the same offer is refused, so the offer works only once.
        assertFailsWith<HandshakeRejected> { Connector.pair(good, phone, "Telefon") }

        val expired = desktop()
        // Advancing by TTL_MS puts the new offer exactly at its age limit, which is expected to be
        // refused.
        clock.addAndGet(PairingOffer.TTL_MS)
        assertFailsWith<HandshakeRejected> { Connector.pair(uri(expired), phone, "Telefon") }
        val revoked = desktop()
        revoked.offer!!.revoke()
        assertFailsWith<HandshakeRejected> { Connector.pair(uri(revoked), phone, "Telefon") }
        // Only the first successful pairing added a peer.
        assertEquals(1, phone.peers().size)
    }

    @Test
    fun `approved photos land once, an interrupted one resumes, and a declined offer writes nothing`() = runTest {
        val phone = openStore(Files.createTempDirectory("phone").toString())
        val desktop = desktop()
        val peer = Connector.pair(uri(desktop), phone, "Telefon")
        val folder = Files.createTempDirectory("photos")
        // Each name is 9 characters long, so each file is 50,009 bytes.
        val small = listOf("IMG_1.jpg", "IMG_2.jpg", "VID_3.mp4").map { Files.write(folder.resolve(it), Random.nextBytes(50_000 + it.length)) }
        // 20 MiB: 20 shl 20 = 20,971,520 bytes.
        val big = Files.write(folder.resolve("VID_4.mp4"), Random.nextBytes(20 shl 20))

        var offered = emptyList<String>()
        desktop.approveLegacy = { assets -> offered = assets.map { it.fileName }; true }
        // The session is closed whether send returns or throws.
        val first = Connector.open(peer, phone).let { session -> try { Sender.send(session, Photos(small)) } finally { session.close() } }
        // Three sent and none skipped, with a byte total of 3 × 50,009 = 150,027.
        assertEquals(TransferStats(3, 0, 0, small.sumOf { Files.size(it) }), first)
        assertEquals(small.map { it.name }, offered)
        for (file in small) assertContentEquals(Files.readAllBytes(file), received(desktop)[file.name])

        // An interrupted large video keeps its verified chunks; the next send resumes it and skips the rest.
        val photos = Photos(small + listOf(big)).apply { gated = true }
        val session = Connector.open(peer, phone)
        val sending = launch { runCatching { Sender.send(session, photos) } }
        // Nine permits let at most nine reads of up to 1 MiB each through; after that, reads wait.
        repeat(9) { photos.permits.trySend(Unit) }
        // Waits until the desktop has stored at least one chunk of the big video under this
        // phone's peer.
        eventually { desktop.store.assetByKey(desktop.store.peerByKey(phone.identity { error("") }.publicKey)!!.id, big.name)
            ?.let { desktop.store.chunksForAsset(it.id).isNotEmpty() } == true }
        // The send is cancelled mid-transfer, so the video stays unfinished on the desktop.
        sending.cancelAndJoin()
        session.close()
        val again = Connector.open(peer, phone).let { s -> try { Sender.send(s, Photos(small + listOf(big))) } finally { s.close() } }
        // Only the video is sent, and the three small files are skipped; 12 MiB sent out of 20
        // means 8 MiB were kept and not resent.
        assertEquals(1, again.sent)
        assertEquals(3, again.skipped)
        assertEquals(12L shl 20, again.bytes)
        assertContentEquals(Files.readAllBytes(big), received(desktop)[big.name])

        desktop.approveLegacy = { false }
        val extra = Files.write(folder.resolve("IMG_5.jpg"), Random.nextBytes(1_000))
        val declined = Connector.open(peer, phone)
        // The phone sees a declined offer as RemoteTransferError.
        assertFailsWith<RemoteTransferError> { Sender.send(declined, Photos(listOf(extra))) }
        declined.close()
        assertTrue(extra.name !in received(desktop))

        // With receiving off, the desktop closes the old-version session without asking.
        desktop.approveLegacy = { true }
        desktop.coordinator.setReceivingEnabled(false)
        val closed = Connector.open(peer, phone)
        // The closed session shows up on the phone as TransportException.
        assertFailsWith<TransportException> { Sender.send(closed, Photos(listOf(extra))) }
        closed.close()
        assertTrue(extra.name !in received(desktop))
    }
}
