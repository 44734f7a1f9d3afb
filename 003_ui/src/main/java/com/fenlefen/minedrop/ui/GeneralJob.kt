/*
 * Pairs a transfer job with its device name and optional destination.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.transfer.TransferJob

data class GeneralJob(
    val job: TransferJob,
    val deviceName: String,
    val destination: String? = null,
)
