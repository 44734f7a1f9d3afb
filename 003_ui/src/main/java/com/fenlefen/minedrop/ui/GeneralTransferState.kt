/*
 * Holds the general transfer screen's state as one immutable data class. Its derived properties
 * are recomputed from selections, discovery and jobs on every read, so a copy that changes those
 * lists updates the totals, the send gate and the running-work flag with no extra step. Top-level
 * helpers turn transfer enums into Turkish user-facing strings and decide whether an entry is a
 * photo or video for gallery saving. The message functions have no else branch, so each new
 * failure, rejection or job state must be given a string before its when compiles.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferFailure
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferPauseReason
import com.fenlefen.minedrop.transfer.TransferRejection
import com.fenlefen.minedrop.transfer.UnavailableContent
import com.fenlefen.minedrop.transfer.mediaTypeFromName

/**
 * The defaults describe a fresh screen: receiving on, discovery stopped, nothing selected, and no
 * prompts, errors or notices.
 */
data class GeneralTransferState(
    val name: String = "MineDrop",
    val destination: String = "",
    val destinationLabel: String? = null,
    val destinationEditable: Boolean = true,
    val legacyPairingOnly: Boolean = false,
    val ready: Boolean = false,
    val receiving: Boolean = true,
    val discovery: DiscoveryState = DiscoveryState(DiscoveryStatus.STOPPED),
    val selectedDevice: SelectedDevice? = null,
    val selections: List<SelectedContent> = emptyList(),
    val unavailable: List<UnavailableContent> = emptyList(),
    val selectionBusy: Boolean = false,
    val jobs: List<GeneralJob> = emptyList(),
    val legacyHistory: List<LegacyHistory> = emptyList(),
    val peers: List<TrustedDevice> = emptyList(),
    val identity: IdentityPrompt? = null,
    val incoming: ReceivePrompt? = null,
    val error: String? = null,
    val notice: String? = null,
    val savingToGallery: Boolean = false,
    val legacyReceiving: Boolean = false,
    val connectionAddress: String? = null,
    val textPreview: TextPreview? = null
) {
    /**
     * Counts manifest entries across all selections, so one selection with three entries adds
     * three, and no selections gives 0.
     */
    val itemCount: Int get() = selections.sumOf { it.manifest.entries.size }
    // Each addition is clamped so the sum stops at Long.MAX_VALUE instead of overflowing.
    val knownBytes: Long get() = selections.fold(0L) { total, item -> total + minOf(Long.MAX_VALUE - total, item.manifest.knownBytes) }
    /**
     * Reports knownBytes only when every manifest has a known total, so a single null total makes
     * the result null; with no selections it is 0, because all on an empty list is true.
     */
    val totalBytes: Long? get() = knownBytes.takeIf { selections.all { item -> item.manifest.totalBytes != null } }
    /**
     * A Nearby target must still be discovered, accept transfers and advertise version 2. A Direct
     * target always passes, and a LegacyQr target never does. If there is no selected device, or
     * it has no target, the result is false.
     */
    val canSend: Boolean
        get() = selectedDevice?.target?.let { target ->
            val targetAvailable = when (target) {
                is ConnectionTarget.Nearby -> discovery.devices.any { device ->
                    device.serviceId == target.serviceId &&
                        device.advertisement.acceptingTransfers &&
                        2 in device.advertisement.versions
                }
                is ConnectionTarget.Direct -> true
                is ConnectionTarget.LegacyQr -> false
            }
            // Besides the target, sending needs the state to be ready, no selection work in
            // progress, at least one selection and no unavailable items. For example, one
            // unavailable entry blocks sending even when every other selection is valid.
            ready && targetAvailable && !selectionBusy && selections.isNotEmpty() && unavailable.isEmpty()
        } ?: false
    val active: List<GeneralJob> get() = jobs.filterNot { it.job.terminal }
    /**
     * True while a legacy receive runs or any non-terminal job is in a state other than PAUSED;
     * jobs that are all paused or terminal give false.
     */
    val hasRunningWork: Boolean get() = legacyReceiving || active.any { it.job.state != TransferJobState.PAUSED }
}

/**
 * Photos and videos keep their kind, a generic file is classified by the top-level part of its
 * media type, and any other kind is never saved to the gallery.
 */
fun galleryMediaKind(entry: TransferEntry): TransferContentKind? = when (entry.kind) {
    TransferContentKind.PHOTO, TransferContentKind.VIDEO -> entry.kind
    // A missing media type, or application/octet-stream in any case, falls back to one guessed
    // from the relative path. For example, a FILE typed image/PNG becomes PHOTO, while text/plain
    // or an unguessable name gives null.
    TransferContentKind.FILE -> (entry.mediaType?.takeIf {
        !it.equals("application/octet-stream", ignoreCase = true)
    } ?: mediaTypeFromName(entry.relativePath))?.substringBefore('/')
        ?.lowercase()?.let { type ->
            when (type) {
                "image" -> TransferContentKind.PHOTO
                "video" -> TransferContentKind.VIDEO
                else -> null
            }
        }
    else -> null
}

fun failureMessage(reason: TransferFailure): String = when (reason) {
    TransferFailure.IDENTITY_MISMATCH -> "Cihaz kimliği doğrulanamadı. Eşlemeyi kontrol et."
    TransferFailure.TIMED_OUT -> "Onay süresi doldu."
    TransferFailure.ACCESS_REVOKED -> "Kaynağa erişilemiyor. İçeriği yeniden seç."
    TransferFailure.SOURCE_CHANGED -> "Kaynak değişmiş. İçeriği yeniden seçerek yeni bir aktarım başlat."
    TransferFailure.NO_SPACE -> "Kayıt için yeterli boş alan yok."
    TransferFailure.CORRUPT -> "Dosyanın bütünlüğü doğrulanamadı."
    TransferFailure.IO_ERROR -> "Dosya okunamadı veya kaydedilemedi."
    TransferFailure.PROTOCOL_ERROR -> "Cihazla aktarım kurulamadı. Uygulama sürümünü kontrol et."
}

fun rejectionMessage(reason: TransferRejection): String = when (reason) {
    TransferRejection.DECLINED -> "Alıcı aktarımı reddetti."
    TransferRejection.TIMED_OUT -> "Alıcı onayı için süre doldu."
    TransferRejection.BUSY -> "Diğer cihaz şu anda meşgul."
    TransferRejection.RECEIVING_DISABLED -> "Diğer cihazın alımı kapalı."
    TransferRejection.UNSUPPORTED_CONTENT -> "Diğer cihaz bu içerik türünü desteklemiyor."
}

/**
 * Covers the same reasons as rejectionMessage but gives resume-specific guidance, so a caller must
 * pick the function that matches the rejected request.
 */
fun resumeRejectionMessage(reason: TransferRejection): String = when (reason) {
    TransferRejection.DECLINED -> "Gönderen cihazdaki aktarımı elle devam ettir."
    TransferRejection.TIMED_OUT -> "Gönderen cihazdan yanıt alınamadı. Tekrar dene."
    TransferRejection.BUSY -> "Gönderen cihaz meşgul. Biraz sonra tekrar dene."
    TransferRejection.RECEIVING_DISABLED -> "Devam etmek için bu cihazın alımını aç."
    TransferRejection.UNSUPPORTED_CONTENT -> "Gönderen cihazdan devam ettir veya MineDrop sürümünü güncelle."
}

/**
 * The label comes from the job state. Direction refines CONNECTING and TRANSFERRING, pause reason
 * refines PAUSED, and per-item results refine COMPLETED.
 */
fun jobStatus(job: TransferJob): String = when (job.state) {
    TransferJobState.DRAFT -> "Taslak"
    TransferJobState.QUEUED -> "Sırada"
    TransferJobState.CONNECTING ->
        if (job.direction == TransferDirection.RECEIVE) "Gönderen bekleniyor" else "Bağlanıyor"
    TransferJobState.AWAITING_VERIFICATION -> "Kod karşılaştırması bekleniyor"
    TransferJobState.AWAITING_ACCEPTANCE -> "Alıcı onayı bekleniyor"
    TransferJobState.TRANSFERRING ->
        if (job.direction == TransferDirection.SEND) "Gönderiliyor" else "Alınıyor"
    TransferJobState.VERIFYING -> "Doğrulanıyor"
    // Any pause reason other than USER, BACKGROUND or NETWORK falls to the generic resumable
    // label.
    TransferJobState.PAUSED -> when (job.pauseReason) {
        TransferPauseReason.USER -> "Duraklatıldı"
        TransferPauseReason.BACKGROUND -> "Arka planda duraklatıldı"
        TransferPauseReason.NETWORK -> "Bağlantı kesildi · devam edebilirsin"
        else -> "Yarım kalan aktarım · devam edebilirsin"
    }
    // A completed job with even one failed result reports partial success instead of plain
    // completion.
    TransferJobState.COMPLETED ->
        if (job.results.any { it.failure != null }) "Bazı öğeler aktarılamadı" else "Tamamlandı"
    TransferJobState.REJECTED -> "Aktarım kabul edilmedi"
    TransferJobState.FAILED -> "Aktarım tamamlanamadı"
    TransferJobState.CANCELLED -> "İptal edildi"
}
