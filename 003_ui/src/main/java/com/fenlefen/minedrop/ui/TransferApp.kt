/*
 * Draws the phone-side transfer interface in Compose from one immutable TransferUiState and passes
 * every user gesture to a TransferActions implementation. The only local state is the selected tab
 * and, on the connection screen, the typed URI. On the transfer tab the order of checks picks the
 * screen: no peer name shows ConnectionScreen, the SELECTION phase shows SelectionScreen, and any
 * other phase shows ProgressScreen. The error row and the pairing dialog appear over whichever tab
 * is open. Screens read derived flags such as canStart, busy, hasAccess and fraction. They only
 * call actions, so the UI moves on only when the caller publishes a new state.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The older phone app: pairing by the legacy QR, then sending the photo library to the paired computer. */
@Composable
fun TransferApp(state: TransferUiState, actions: TransferActions) {
    // The tab is plain remembered state, not part of TransferUiState, so the caller cannot switch
    // it, and it starts again at TRANSFER whenever TransferApp re-enters composition.
    var tab by remember { mutableStateOf(AppTab.TRANSFER) }
    MineDropTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MineDropColors.Background) {
            Column(Modifier.fillMaxSize()) {
                // The tab bar gets every AppTab entry plus lambdas that read each entry's icon and
                // label; choosing one only rewrites the local tab.
                TabBar(AppTab.entries, tab, { tab = it }, { it.icon }, { it.label })
                // There is no dismiss action: the next action replaces or clears the error.
                state.error?.let { error ->
                    val settings = remember(actions) { TransferAppTransferAppOpenSettingsClosure(actions) }
                    // The error row sits between the tab bar and the content, so it shows on all
                    // three tabs.
                    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Giving the hint weight(1f) lets it take the width left over, which keeps
                        // the settings button pinned at the end of the row.
                        Box(Modifier.weight(1f)) { InfoHint(error, error = true) }
                        TextButton(onClick = settings) { Text("Ayarlar") }
                    }
                }
                // weight(1f) gives the tab content all the height left after the tab bar and any
                // error row.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (tab) {
                        // The peer check comes first, so an unpaired state always shows the
                        // connection screen; for example peerName null with phase SENDING still
                        // lands on ConnectionScreen.
                        AppTab.TRANSFER -> when {
                            state.peerName == null -> ConnectionScreen(state, actions)
                            state.phase == TransferPhase.SELECTION -> SelectionScreen(state, actions)
                            else -> ProgressScreen(state, actions)
                        }
                        // History shows only the single lastTransfer record, which may be null.
                        AppTab.HISTORY -> LastTransfer(state.lastTransfer)
                        // Settings receive the full state and actions, the same as the transfer
                        // screens.
                        AppTab.SETTINGS -> SettingsScreen(state, actions)
                    }
                }
            }
        }
        // The dialog is drawn inside the theme but outside the Surface, and it appears on any tab
        // whenever pairingCandidate is non-null; tapping outside and pressing the cancel button go
        // to separate closures.
        state.pairingCandidate?.let { candidate ->
            AlertDialog(
                onDismissRequest = remember(actions) { TransferAppTransferAppDismissPairingClosure(actions) },
                confirmButton = {
                    TextButton(onClick = remember(actions) { TransferAppTransferAppConfirmPairingClosure(actions) }) { Text("Eşleş") }
                },
                dismissButton = {
                    TextButton(onClick = remember(actions) { TransferAppTransferAppCancelPairingClosure(actions) }) { Text("Vazgeç") }
                },
                title = { Text("Bu bilgisayarla eşleşilsin mi?") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The name and host text come straight from the candidate; the caller
                        // decides how host is formatted.
                        Text(candidate.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                        // The host is set in the monospace style from monoStyle.
                        Text(candidate.host, style = monoStyle())
                        Hint("Eşleştikten sonra fotoğrafların bu bilgisayara gönderilebilir.")
                    }
                },
            )
        }
    }
}

/** Shown while no computer is paired: scan the legacy QR, or paste its pairing URI. */
@Composable
fun ConnectionScreen(state: TransferUiState, actions: TransferActions) {
    // The typed URI lives only here, so it is lost once the screen leaves composition, for example
    // after pairing sets a peer name.
    var uri by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The monitor icon heads the pairing screen.
        AssetIcon(MineDropIcon.Monitor)
        Text("Bilgisayarınla eşleş", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Bilgisayarda MineDrop'u aç ve \"Eski sürüm QR\" düğmesine bas. Sonra kodu tara ya da eşleşme bağlantısını buraya yapıştır.",
            style = MaterialTheme.typography.bodyMedium,
            color = MineDropColors.Secondary,
            textAlign = TextAlign.Center,
        )
        MineDropCard {
            // Scanning is disabled while a pairing is in progress, so two pairings cannot start
            // from this screen.
            MineDropButton("QR tara", onClick = remember(actions) { TransferAppConnectionScreenClosure(actions) }, enabled = !state.pairing)
            OutlinedTextField(
                value = uri,
                onValueChange = { uri = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Eşleşme bağlantısı") },
                placeholder = { Text("minedrop://pair?…") },
                singleLine = true,
            )
            // The URI is trimmed before pair is called, and the button stays disabled for blank or
            // whitespace-only text, so an empty string never reaches pair.
            MineDropButton("Bağlantıyla eşleş", onClick = { actions.pair(uri.trim()) }, enabled = uri.isNotBlank() && !state.pairing, outlined = true)
        }
        // The busy line appears only while state.pairing is true.
        if (state.pairing) Busy("Eşleşiliyor…")
        InfoHint("Telefon ve bilgisayar aynı ağda olmalı.")
    }
}

/** The paired computer, photo access, the photos and videos toggles and the send button. */
@Composable
fun SelectionScreen(state: TransferUiState, actions: TransferActions) {
    Column(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // TransferApp routes here only when peerName is set; orEmpty only satisfies the
            // nullable type.
            DeviceCard(state.peerName.orEmpty(), "Eşleşmiş bilgisayar")
            Text("Galeri", style = MaterialTheme.typography.titleMedium)
            // The when covers all four PhotoAccess values. ALLOWED adds nothing, while DENIED and
            // LIMITED both offer the settings.
            when (state.photoAccess) {
                PhotoAccess.DENIED -> {
                    InfoHint("Galeri erişimi reddedildi. İzni ayarlardan verebilirsin.", error = true)
                    MineDropButton("Ayarları aç", onClick = remember(actions) { TransferAppSelectionScreenDeniedSettingsClosure(actions) }, outlined = true)
                }
                PhotoAccess.NOT_REQUESTED -> {
                    InfoHint("Fotoğraf ve videolarını göndermek için galeri erişimi gerekli.")
                    MineDropButton("Erişim izni ver", onClick = remember(actions) { TransferAppSelectionScreenRequestAccessClosure(actions) })
                }
                PhotoAccess.LIMITED -> {
                    InfoHint("Yalnızca seçtiğin öğelere erişim var. Tüm galeri için izni ayarlardan genişletebilirsin.")
                    QuietButton("Ayarları aç", onClick = remember(actions) { TransferAppSelectionScreenLimitedSettingsClosure(actions) })
                }
                PhotoAccess.ALLOWED -> Unit
            }
            // Refresh, the two media toggles and the skip notice are hidden until hasAccess is
            // true.
            if (state.hasAccess) {
                if (state.galleryLoading) Busy("Galeri okunuyor…")
                // Refresh is disabled while the gallery is still loading, so reads do not overlap
                // from this button.
                QuietButton("Galeriyi yenile", onClick = remember(actions) { TransferAppSelectionScreenRefreshLibraryClosure(actions) }, enabled = !state.galleryLoading)
                // Each row gets its count, icon, current inclusion flag and a cached closure built
                // from actions.
                MediaRow("Fotoğraflar", state.photos, MineDropIcon.Photo, state.includePhotos, remember(actions) { TransferAppSelectionScreenSelectPhotosClosure(actions) })
                MediaRow("Videolar", state.videos, MineDropIcon.Video, state.includeVideos, remember(actions) { TransferAppSelectionScreenSelectVideosClosure(actions) })
                AutomaticSkipNotice()
            }
        }
        // The footer sits outside the scrolling column, so the count and the send button stay
        // visible however long the content is.
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected count is shown only with access, and it follows the include toggles.
            if (state.hasAccess) Hint("${formatCount(state.selectedCount)} öğe seçildi")
            // canStart decides the button; TransferUiStateTest pins which states allow it.
            MineDropButton("Gönder", onClick = remember(actions) { TransferAppSelectionScreenSendClosure(actions) }, enabled = state.canStart)
        }
    }
}

/** A running, paused or finished send: progress, speed, counts, and pause, continue or finish. */
@Composable
fun ProgressScreen(state: TransferUiState, actions: TransferActions) {
    Column(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The verified icon replaces the transfer icon only in the COMPLETE phase.
                AssetIcon(if (state.phase == TransferPhase.COMPLETE) MineDropIcon.Verified else MineDropIcon.TransferLarge)
                Column {
                    Text(phaseTitle(state.phase), style = MaterialTheme.typography.titleLarge)
                    state.peerName?.let { Hint("Alıcı: $it") }
                }
            }
            // Copying into a local val lets the null check smart-cast it for the lambda below.
            val fraction = state.fraction
            // Without a known total the bar only shows that work is going on.
            if (fraction != null) {
                // The determinate bar is passed its progress as a lambda.
                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
            } else if (state.busy) {
                // busy is true only for PREPARING, SENDING and PAUSING, so a PAUSED or COMPLETE
                // send without a known total shows no bar at all.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Item counts always show. The byte part is added only when totalBytes is known, for
            // example processed 4 of 100 items, with 1,000 of 2,000 bytes, reads with "1,0 KB /
            // 2,0 KB".
            state.progress?.let { progress ->
                Hint("${formatCount(progress.processed)} / ${formatCount(progress.totalAssets)} öğe" +
                    (progress.totalBytes?.let { " · ${formatBytes(progress.stats.bytes)} / ${formatBytes(it)}" } ?: ""))
                if (state.busy) {
                    // The current file name shows only while busy, prefixed according to whether
                    // it is being verified or sent.
                    progress.asset?.let { Hint((if (progress.verifying) "Doğrulanıyor: " else "Gönderiliyor: ") + it.fileName) }
                }
            }
            // Speed shows only in SENDING; the Double bytes per second is truncated to Long before
            // formatting.
            if (state.phase == TransferPhase.SENDING) Hint("Hız: ${formatBytes(state.bytesPerSecond.toLong())}/sn")
            // The four statistics appear whenever stats are set, including after pausing or
            // completing.
            state.stats?.let { StatGrid(it.sent, it.skipped, it.failed, it.bytes) }
            if (state.phase == TransferPhase.PAUSED) InfoHint("Devam ettiğinde tamamlanan dosyalar atlanır, yarım kalan dosya kaldığı yerden sürer.")
        }
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // All three closures are remembered before the when, so the same remember calls run in
            // the same order whatever branch is taken; again serves both continue and resend.
            val again = remember(actions) { TransferAppProgressScreenAgainClosure(actions) }
            val finish = remember(actions) { TransferAppProgressScreenFinishClosure(actions) }
            val pause = remember(actions) { TransferAppProgressScreenPauseClosure(actions) }
            // PAUSED offers continue or finish, and COMPLETE offers finish or resend. Every other
            // phase shows a pause button, which is disabled and relabelled during PAUSING so a
            // second pause cannot be pressed.
            when (state.phase) {
                TransferPhase.PAUSED -> {
                    MineDropButton("Devam et", onClick = again)
                    MineDropButton("Bitir", onClick = finish, outlined = true)
                }
                TransferPhase.COMPLETE -> {
                    MineDropButton("Bitir", onClick = finish)
                    MineDropButton("Yeniden gönder", onClick = again, outlined = true)
                }
                else -> MineDropButton(
                    if (state.phase == TransferPhase.PAUSING) "Duraklatılıyor…" else "Duraklat",
                    onClick = pause,
                    enabled = state.phase != TransferPhase.PAUSING,
                    outlined = true,
                )
            }
        }
    }
}

/** The paired computer, the photo library and the system settings. */
@Composable
fun SettingsScreen(state: TransferUiState, actions: TransferActions) {
    // The settings tab is a single scrolling column of cards.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        MineDropCard {
            Text("Bilgisayar", style = MaterialTheme.typography.titleMedium)
            // The peer line falls back to a no-peer message when peerName is null.
            Hint(state.peerName?.let { "Eşleşmiş: $it" } ?: "Henüz eşleşmiş bilgisayar yok.")
            Text("Galeri", style = MaterialTheme.typography.titleMedium)
            // Photo and video counts are shown only when hasAccess is true.
            Hint(if (state.hasAccess) "${formatCount(state.photos)} fotoğraf · ${formatCount(state.videos)} video" else "Galeri erişimi yok.")
            // Refresh needs access and no load in progress.
            QuietButton("Galeriyi yenile", onClick = remember(actions) { TransferAppSettingsScreenRefreshLibraryClosure(actions) }, enabled = state.hasAccess && !state.galleryLoading)
            // The label changes once a peer exists. Rescanning is disabled while pairing or during
            // a busy send, so pairing cannot start mid-transfer from here.
            QuietButton(if (state.peerName == null) "QR tara" else "QR tarayarak yeniden eşleş", onClick = remember(actions) { TransferAppSettingsScreenScanQrClosure(actions) }, enabled = !state.pairing && !state.busy)
        }
        MineDropCard {
            Text("İzinler", style = MaterialTheme.typography.titleMedium)
            // accessLabel turns the current access level into a short word.
            Hint("Galeri erişimi: ${accessLabel(state.photoAccess)}")
            MineDropButton("Sistem ayarlarını aç", onClick = remember(actions) { TransferAppSettingsScreenOpenSettingsClosure(actions) }, outlined = true)
        }
        // The product card uses a 2 dp gap instead of the default.
        MineDropCard(gap = 2.dp) {
            Text(ProductInfo.name, style = MaterialTheme.typography.titleMedium)
            Hint(ProductInfo.publisher)
            Hint(ProductInfo.website)
        }
    }
}

/** The history tab: the most recently finished send. */
@Composable
private fun LastTransfer(record: TransferRecord?) {
    // Shows a hint when there is no record; otherwise it shows the peer, the finish time and the
    // four statistics.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Son aktarım", style = MaterialTheme.typography.titleMedium)
        if (record == null) Hint("Henüz tamamlanan aktarım yok.")
        else MineDropCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AssetIcon(MineDropIcon.Verified)
                Column(Modifier.weight(1f)) {
                    Text(record.peerName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                    // finishedAt is formatted by formatFinishedAt; TransferRecord receives epoch
                    // milliseconds from its caller.
                    Hint(formatFinishedAt(record.finishedAt))
                }
            }
            StatGrid(record.stats.sent, record.stats.skipped, record.stats.failed, record.stats.bytes)
        }
    }
}

/**
 * Lays out two rows of two equal-weight cells. The three counts go through formatCount, with dot
 * digit grouping, and the byte total goes through formatBytes.
 */
@Composable
private fun StatGrid(sent: Int, skipped: Int, failed: Int, bytes: Long) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SummaryStat(formatCount(sent), "Gönderilen", Modifier.weight(1f))
            SummaryStat(formatCount(skipped), "Atlanan", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SummaryStat(formatCount(failed), "Başarısız", Modifier.weight(1f))
            SummaryStat(formatBytes(bytes), "Aktarılan", Modifier.weight(1f))
        }
    }
}

/**
 * SELECTION and PREPARING share one label. The when has no else branch, so adding a TransferPhase
 * without a label here will not compile.
 */
private fun phaseTitle(phase: TransferPhase) = when (phase) {
    TransferPhase.SELECTION, TransferPhase.PREPARING -> "Hazırlanıyor…"
    TransferPhase.SENDING -> "Gönderiliyor"
    TransferPhase.PAUSING -> "Duraklatılıyor…"
    TransferPhase.PAUSED -> "Duraklatıldı"
    TransferPhase.COMPLETE -> "Tamamlandı"
}

/**
 * Each access level maps to its label with no else branch, so a new PhotoAccess value must be
 * added here too.
 */
private fun accessLabel(access: PhotoAccess) = when (access) {
    PhotoAccess.NOT_REQUESTED -> "istenmedi"
    PhotoAccess.ALLOWED -> "tam"
    PhotoAccess.LIMITED -> "sınırlı"
    PhotoAccess.DENIED -> "reddedildi"
}
