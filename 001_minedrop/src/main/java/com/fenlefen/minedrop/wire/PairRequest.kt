package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/** Request to pair; carries the requesting side's static key and name. */
@Serializable
class PairRequest(
    val staticKey: ByteArray,
    @Serializable(with = WireStringSerializer::class) val name: String,
) : Msg {
    /**
     * Arrays compare by identity, so the key is compared by content; hashCode uses contentHashCode
     * to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        other is PairRequest && staticKey.contentEquals(other.staticKey) && name == other.name

    override fun hashCode(): Int = 31 * staticKey.contentHashCode() + name.hashCode()
}
