package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.wire.TransferEntryState

/**
 * The receiving endpoint of one transfer.
 *
 * Per-file problems are reported through [fail], so that only one file is
 * lost rather than the whole batch.
 */
public interface TransferSink {

    /** The proposal which opened this session. */
    public val manifest: TransferManifest

    /** Who is proposing it. */
    public val sender: DeviceIdentity

    /** Where the items being received will be saved. */
    public suspend fun location(): String?

    /**
     * The user's decision to take part.
     *
     * @param approved the decisions made in the acceptance dialog
     */
    public suspend fun authorize(approved: ApprovedTransfer)

    /**
     * The states of the entries this transfer can resume from.
     */
    public suspend fun prepare(): List<TransferEntryState>

    /**
     * One chunk of one entry.
     *
     * @param entryId the entry the chunk belongs to
     * @param index the chunk's position within the entry
     * @param data the chunk bytes
     * @param digest the chunk's digest
     */
    public suspend fun writeChunk(
        entryId: String,
        index: Int,
        data: ByteArray,
        digest: ByteArray,
    )

    /**
     * Every chunk of [entryId] has arrived.
     *
     * @param entryId the entry which is now complete
     * @param size the size the sender declared for the entry
     * @param digest the whole-file digest the sender declared
     */
    public suspend fun complete(
        entryId: String,
        size: Long,
        digest: ByteArray,
    ): TransferItemResult

    /**
     * Give up on one entry while letting the others proceed.
     *
     * @param entryId the entry which cannot be received
     * @param reason why the entry failed
     */
    public suspend fun fail(
        entryId: String,
        reason: TransferFailure,
    ): TransferItemResult

    /** Every entry's outcome. */
    public suspend fun results(): List<TransferItemResult>

    /**
     * The transfer was paused: keep what has been written so a later resume
     * can pick it up.
     */
    public suspend fun pause()

    /**
     * The transfer was cancelled: remove what has been written.
     */
    public suspend fun cancel()
}
