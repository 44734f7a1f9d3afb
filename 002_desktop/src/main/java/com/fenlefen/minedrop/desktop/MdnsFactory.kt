/*
 * Opens an MdnsClient on an address, wiring its resolve, remove and failure callbacks.
 */
package com.fenlefen.minedrop.desktop

import java.net.InetAddress

internal fun interface MdnsFactory {
    fun open(
        address: InetAddress,
        resolved: (MdnsRecord) -> Unit,
        removed: (String) -> Unit,
        failed: (Throwable) -> Unit,
    ): MdnsClient
}
