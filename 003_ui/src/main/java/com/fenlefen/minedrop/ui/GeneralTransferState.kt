package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferFailure
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferPauseReason
import com.fenlefen.minedrop.transfer.TransferRejection
import com.fenlefen.minedrop.transfer.mediaTypeFromName

/**
 * Returns PHOTO or VIDEO for entries shown as gallery media, otherwise null.
 */
fun galleryMediaKind(entry: TransferEntry): TransferContentKind? = when (entry.kind) {
    TransferContentKind.PHOTO, TransferContentKind.VIDEO -> entry.kind
    // A generic octet-stream type says nothing, so the type is guessed from relativePath instead;
    // for example, "image/PNG" gives "image", which maps to PHOTO.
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
 * Same rejection reasons as rejectionMessage, but the wording tells this device what to do to
 * resume.
 */
fun resumeRejectionMessage(reason: TransferRejection): String = when (reason) {
    TransferRejection.DECLINED -> "Gönderen cihazdaki aktarımı elle devam ettir."
    TransferRejection.TIMED_OUT -> "Gönderen cihazdan yanıt alınamadı. Tekrar dene."
    TransferRejection.BUSY -> "Gönderen cihaz meşgul. Biraz sonra tekrar dene."
    TransferRejection.RECEIVING_DISABLED -> "Devam etmek için bu cihazın alımını aç."
    TransferRejection.UNSUPPORTED_CONTENT -> "Gönderen cihazdan devam ettir veya MineDrop sürümünü güncelle."
}

fun jobStatus(job: TransferJob): String = when (job.state) {
    TransferJobState.DRAFT -> "Taslak"
    TransferJobState.QUEUED -> "Sırada"
    // A receiving job waits for the sender rather than dialing out, so it gets different wording.
    TransferJobState.CONNECTING ->
        if (job.direction == TransferDirection.RECEIVE) "Gönderen bekleniyor" else "Bağlanıyor"
    TransferJobState.AWAITING_VERIFICATION -> "Kod karşılaştırması bekleniyor"
    TransferJobState.AWAITING_ACCEPTANCE -> "Alıcı onayı bekleniyor"
    TransferJobState.TRANSFERRING ->
        if (job.direction == TransferDirection.SEND) "Gönderiliyor" else "Alınıyor"
    TransferJobState.VERIFYING -> "Doğrulanıyor"
    TransferJobState.PAUSED -> when (job.pauseReason) {
        TransferPauseReason.USER -> "Duraklatıldı"
        TransferPauseReason.BACKGROUND -> "Arka planda duraklatıldı"
        TransferPauseReason.NETWORK -> "Bağlantı kesildi · devam edebilirsin"
        else -> "Yarım kalan aktarım · devam edebilirsin"
    }
    TransferJobState.COMPLETED ->
        if (job.results.any { it.failure != null }) "Bazı öğeler aktarılamadı" else "Tamamlandı"
    TransferJobState.REJECTED -> "Aktarım kabul edilmedi"
    TransferJobState.FAILED -> "Aktarım tamamlanamadı"
    TransferJobState.CANCELLED -> "İptal edildi"
}
