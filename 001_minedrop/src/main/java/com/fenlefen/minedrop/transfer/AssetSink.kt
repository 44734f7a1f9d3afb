package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta

/**
 * Приёмник получаемых файлов.
 */
public interface AssetSink {
    /** Свободное место у каталога сохранения, байт. */
    public fun usableSpace(): Long

    /**
     * Chunks are addressed by index, so they can be written out of order.
     */
    public fun writeChunk(assetId: Long, index: Int, data: ByteArray)

    /** Считать ранее записанный чанк; может вернуть null. */
    public fun readChunk(assetId: Long, index: Int, size: Int): ByteArray?

    public fun finalize(
        assetId: Long,
        peerName: String,
        meta: AssetMeta,
        totalSize: Long,
        digest: ByteArray,
    ): FinalizeResult

    /** Удалить частично записанный файл. */
    public fun deletePartial(assetId: Long)

    /** Есть ли уже файл по этому относительному пути. */
    public fun exists(relPath: String): Boolean

    /** Удалить готовый файл по относительному пути. */
    public fun deleteFinal(relPath: String)
}
