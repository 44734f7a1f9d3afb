package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity

/**
 * Decides whether a previously approved transfer may be resumed and where
 * its received items were filed.
 */
public interface TransferResumePolicy {

    /**
     * Whether [manifest] received from [sender] may be resumed.
     *
     * @param sender the peer requesting the resume
     * @param manifest the transfer being resumed
     * @return `true` when the transfer may be resumed
     */
    public fun canResume(
        sender: DeviceIdentity,
        manifest: TransferManifest,
    ): Boolean

    /**
     * The destination the receiver recorded for a resumed transfer.
     *
     * @param sender the peer requesting the resume
     * @param manifest the transfer being resumed
     * @return the recorded destination, or `null` if there is none
     */
    public fun destination(
        sender: DeviceIdentity,
        manifest: TransferManifest,
    ): String?

    /**
     * The specific rejection to report when [canResume] is `false`, or `null`
     * when there is none. Defaults to `null`.
     *
     * @param sender the peer requesting the resume
     * @param manifest the transfer being resumed
     * @return the rejection to report
     */
    public fun rejection(
        sender: DeviceIdentity,
        manifest: TransferManifest,
    ): TransferRejection? = null
}
