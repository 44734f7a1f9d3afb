package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/** Pairing is accepted; carries the accepting side's static key and name. */
@Serializable
class PairAccept(
    val staticKey: ByteArray,
    @Serializable(with = WireStringSerializer::class) val name: String,
) : Msg {
    /**
     * ByteArray equality is by reference, so equals compares the key bytes with contentEquals; a
     * data class would treat equal keys as different.
     */
    override fun equals(other: Any?): Boolean =
        other is PairAccept && staticKey.contentEquals(other.staticKey) && name == other.name

    override fun hashCode(): Int = 31 * staticKey.contentHashCode() + name.hashCode()
}
