/*
 * Checks that ConnectionTarget.parse reads back what a Direct target's qr() writes, turns a
 * PairUri string into the LegacyQr case, and refuses bad text with the matching PairUriException
 * subtype. Each refused string is a good qr() string with a single edit, so each case differs from
 * an accepted string in one parameter.
 */
package com.fenlefen.minedrop.device

import com.fenlefen.minedrop.session.BadHost
import com.fenlefen.minedrop.session.BadPort
import com.fenlefen.minedrop.session.BadUri
import com.fenlefen.minedrop.session.BadVersion
import com.fenlefen.minedrop.session.MissingParam
import com.fenlefen.minedrop.session.PairUri
import com.fenlefen.minedrop.session.PairUriException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class ConnectionTargetTest {
    @Test
    fun `a connection address parses back to the same target`() {
        val targets = listOf(
            ConnectionTarget.Direct(DeviceEndpoint("fe80::2%wlan0", 51000), "Ofis PC'si #2", "0123456789abcdef0123456789abcdef"),
            ConnectionTarget.Direct(DeviceEndpoint("10.0.0.5", 1), "Laptop", null),
        )
        // Equality is checked on the whole target. The first target has a link-local IPv6 host
        // with a zone suffix and a name with an apostrophe and '#'; the second has a null third
        // value and port 1.
        for (target in targets) assertEquals(target, ConnectionTarget.parse(target.qr()))
        // A version 1 pairing URI; the next line pads it with a space and a newline, which parse
        // is expected to trim before it yields LegacyQr.
        val legacy = PairUri("10.0.0.5", 4000, ByteArray(32), "Eski").build()
        assertEquals(ConnectionTarget.LegacyQr(PairUri.parse(legacy)), ConnectionTarget.parse(" $legacy\n"))
    }

    @Test
    fun `bad connection addresses are refused`() {
        val good = ConnectionTarget.Direct(DeviceEndpoint("10.0.0.5", 4000), "PC", "0123456789abcdef0123456789abcdef").qr()
        // A bare host:port without the URI form is BadUri.
        assertIs<BadUri>(assertFailsWith<PairUriException> { ConnectionTarget.parse("10.0.0.5:4000") })
        // Turning v=2 into v=1 is expected to give BadVersion rather than a legacy parse.
        assertIs<BadVersion>(assertFailsWith<PairUriException> { ConnectionTarget.parse(good.replace("v=2", "v=1")) })
        // Port 0 is refused, unlike the port 1 accepted above.
        assertIs<BadPort>(assertFailsWith<PairUriException> { ConnectionTarget.parse(good.replace("p=4000", "p=0")) })
        assertIs<BadHost>(assertFailsWith<PairUriException> { ConnectionTarget.parse(good.replace("h=10.0.0.5", "h=")) })
        // Non-hex letters in id count as BadUri, not as a parameter-specific error.
        assertIs<BadUri>(assertFailsWith<PairUriException> { ConnectionTarget.parse(good.replace("id=0123", "id=XY23")) })
        // This edit only works because qr() writes n after another parameter, so "&n=PC" appears
        // literally.
        assertIs<MissingParam>(assertFailsWith<PairUriException> { ConnectionTarget.parse(good.replace("&n=PC", "")) })
    }
}
