/*
 * Creates a FileAssetSink for the destination held in the given DesktopState; the scope argument
 * is unused.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.transfer.FileAssetSink
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

internal class DesktopControllerStartSinkClosure(
    private val settings: DesktopState,
) : suspend (CoroutineScope) -> FileAssetSink {
    /**
     * The default zone is read on each invocation.
     */
    override suspend fun invoke(scope: CoroutineScope): FileAssetSink =
        FileAssetSink(settings.destination, ZoneId.systemDefault())
}
