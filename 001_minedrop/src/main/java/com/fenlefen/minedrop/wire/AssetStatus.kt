/*
 * Serializable enum of the three outcomes an AssetResult can report.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
enum class AssetStatus { VERIFIED, CORRUPT, IO_ERROR }
