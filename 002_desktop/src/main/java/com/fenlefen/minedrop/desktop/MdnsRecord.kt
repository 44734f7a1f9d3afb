/*
 * A resolved mDNS service: its name, type, port, TXT properties and addresses.
 */
package com.fenlefen.minedrop.desktop

import java.net.InetAddress

data class MdnsRecord(
    val name: String,
    val type: String,
    val port: Int,
    val properties: Map<String, ByteArray>,
    val addresses: List<InetAddress>,
)
