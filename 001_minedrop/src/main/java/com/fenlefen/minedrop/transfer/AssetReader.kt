package com.fenlefen.minedrop.transfer

import java.io.IOException

public interface AssetReader : AutoCloseable {
    /**
     * Returns -1 at end of data, otherwise the number of bytes read into buf from off.
     */
    public suspend fun read(buf: ByteArray, off: Int = 0, len: Int = buf.size - off): Int

    @Throws(IOException::class)
    override fun close()
}
