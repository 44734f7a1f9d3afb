package com.fenlefen.minedrop.device

/** A device's X25519 static public key; two identities are equal when their key bytes are. */
class DeviceIdentity(staticPublic: ByteArray) {
    /**
     * Copied on the way in and on the way out, so no caller can change the bytes that equals and
     * hashCode use.
     */
    private val key = staticPublic.copyOf()

    init {
        require(key.size == 32) { "a device identity is a 32-byte X25519 public key" }
    }

    val staticPublic: ByteArray
        get() = key.copyOf()

    override fun equals(other: Any?): Boolean = other is DeviceIdentity && key.contentEquals(other.key)

    override fun hashCode(): Int = key.contentHashCode()

    override fun toString(): String = "DeviceIdentity(${key.toHexString()})"
}
