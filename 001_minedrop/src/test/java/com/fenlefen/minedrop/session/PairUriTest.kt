/*
 * Checks that PairUri.build and PairUri.parse round-trip a host, a port, a 32-byte PSK and a name.
 * It also checks that parse maps each malformed input to a specific PairUriException subtype. The
 * good URI is built once, and each bad case changes one thing in it.
 */
package com.fenlefen.minedrop.session

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class PairUriTest {
    /**
     * The bytes are distinct, so any reordering or truncation in the round trip would show.
     */
    private val psk = ByteArray(32) { (it * 7).toByte() }

    @Test
    fun `a pairing URI encodes and parses back`() {
        // Covers a scoped IPv6 host and a name with non-ASCII letters, an apostrophe and an
        // ampersand, all of which must survive percent-encoding.
        val uri = PairUri("fe80::1%eth0", 40123, psk, "Ali'nin masaüstü & ofis")
        val text = uri.build()
        // Parameters come in the order v, h, p, s, and the host's ':' and '%' are encoded as %3A
        // and %25.
        assert(text.startsWith("minedrop://pair?v=1&h=fe80%3A%3A1%25eth0&p=40123&s="))
        val parsed = PairUri.parse(text)
        assertEquals(uri, parsed)
        // assertContentEquals compares the PSK bytes themselves.
        assertContentEquals(psk, parsed.psk)
        assertEquals("Ali'nin masaüstü & ofis", parsed.name)
    }

    @Test
    fun `bad pairing URIs are refused with the matching error`() {
        val good = PairUri("192.168.1.4", 5000, psk, "PC").build()
        assertIs<BadUri>(assertFailsWith<PairUriException> { PairUri.parse("https://pair?v=1") })
        // A fragment after the URI is refused.
        assertIs<BadUri>(assertFailsWith<PairUriException> { PairUri.parse("$good#x") })
        // A second p parameter is BadUri.
        assertIs<BadUri>(assertFailsWith<PairUriException> { PairUri.parse("$good&p=5000") })
        assertIs<BadVersion>(assertFailsWith<PairUriException> { PairUri.parse(good.replace("v=1", "v=2")) })
        // 70000 is above the highest TCP port, 65535.
        assertIs<BadPort>(assertFailsWith<PairUriException> { PairUri.parse(good.replace("p=5000", "p=70000")) })
        // %ZZ is not a valid percent escape.
        assertIs<BadHost>(assertFailsWith<PairUriException> { PairUri.parse(good.replace("h=192.168.1.4", "h=%ZZ")) })
        // One extra character makes the s value the wrong length for the key.
        assertIs<BadPsk>(assertFailsWith<PairUriException> { PairUri.parse(good.replace("&s=", "&s=A")) })
        // Cutting everything from "&n=" onward leaves n missing, and the exception names that
        // parameter.
        assertEquals("n", assertIs<MissingParam>(assertFailsWith<PairUriException> { PairUri.parse(good.substringBefore("&n=")) }).parameter)
    }
}
