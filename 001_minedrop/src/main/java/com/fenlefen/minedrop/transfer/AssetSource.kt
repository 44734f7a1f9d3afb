package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta

/**
 * Источник отправляемых файлов: list() — их метаданные, open() — ридер содержимого.
 */
public interface AssetSource {
    /**
     * null means no listing is available, which is different from an empty list.
     */
    public suspend fun list(): List<AssetMeta>?
    public suspend fun open(meta: AssetMeta): AssetReader?
}
