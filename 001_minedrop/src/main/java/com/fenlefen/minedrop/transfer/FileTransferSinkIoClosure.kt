/*
 * Runs a blocking storage block and maps its failures. Cancellation and TransferStorageException
 * pass through unchanged, any other Exception becomes a TransferStorageException carrying
 * sink.storageReason(), and Errors are not caught.
 */
package com.fenlefen.minedrop.transfer

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class FileTransferSinkIoClosure<T>(
    private val block: () -> T,
    private val sink: FileTransferSink,
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T = try { block() } catch (failure: CancellationException) { throw failure } catch (failure: TransferStorageException) { throw failure } catch (failure: Exception) { throw TransferStorageException(sink.storageReason(), "receive storage operation failed", failure) }
}
