/*
 * Declares the operations the transfer UI can trigger: choosing content and devices, sending, job
 * control, identity confirmation, receiving, settings, QR handling and dismissing errors, notices
 * and previews.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.DeviceIdentity

interface GeneralTransferActions {
    /**
     * Defaults to true, so an implementer overrides it only to report false.
     */
    val supportsLegacyQr: Boolean get() = true
    /**
     * Null unless an implementer supplies a handler taking two strings.
     */
    val saveMediaToGallery: ((String, String) -> Unit)? get() = null
    fun chooseContent(choice: ContentChoice)
    fun selectDevice(serviceId: String)
    fun send()
    fun removeSelection(transferId: String)
    fun clearSelection()
    fun continueAvailable()
    fun addText(value: String, link: Boolean)
    fun connect(address: String)
    fun refresh()
    fun receiving(enabled: Boolean)
    fun confirmIdentity(id: String, matches: Boolean)
    fun accept(id: String)
    fun reject(id: String)
    fun pause(id: String)
    fun resume(id: String)
    fun cancel(id: String)
    fun forget(identity: DeviceIdentity)
    fun saveName(name: String)
    fun chooseDestination()
    fun openDestination()
    fun openItem(jobId: String, entryId: String)
    fun showQr(legacy: Boolean)
    fun scanQr()
    fun dismissError()
    fun dismissNotice()
    fun dismissPreview()
    fun copyPreview()
    fun openPreviewLink()
}
