/*
 * Twelve user-action callbacks that return nothing; the photo and video selection calls take a
 * flag, and pairing takes a URI string.
 */
package com.fenlefen.minedrop.ui

interface TransferActions {
    fun requestAccess()
    fun openSettings()
    fun refreshLibrary()
    fun selectPhotos(selected: Boolean)
    fun selectVideos(selected: Boolean)
    fun pair(uri: String)
    fun scanQr()
    fun confirmQrPairing()
    fun cancelQrPairing()
    fun sendNew()
    fun pause()
    fun finish()
}
