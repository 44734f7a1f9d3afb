/*
 * Sealed subset of Msg for transfer control messages, which lets a when over them be exhaustive.
 */
package com.fenlefen.minedrop.wire

sealed interface TransferControl : Msg
