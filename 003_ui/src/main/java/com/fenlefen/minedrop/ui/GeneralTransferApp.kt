/*
 * Draws the general transfer screen in Compose. A tab bar switches between the transfer home, the
 * history and the settings views, with error and notice banners above them. Dialogs for a text
 * preview, an identity-code comparison and an incoming-transfer prompt sit on top. Every view
 * reads from one GeneralTransferState and reports user choices only by calling
 * GeneralTransferActions. The composables themselves keep just local UI state: the chosen tab,
 * typed text, the address being entered and the draft device name. Callbacks built from named
 * closure classes are remembered per actions instance, so recomposition reuses them until a
 * different actions object arrives.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferManifest

/**
 * Root composable for the general transfer screen. The three dialogs are composed after the
 * Surface, so they appear above the tab content. They are independent checks, so if preview,
 * identity and incoming are all non-null, all three are composed in that order.
 */
@Composable
fun GeneralTransferApp(state: GeneralTransferState, actions: GeneralTransferActions) {
    // Plain remember, so the app starts on TRANSFER and goes back to it whenever this composition
    // is recreated.
    var tab by remember { mutableStateOf(GeneralTab.TRANSFER) }
    MineDropTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MineDropColors.Background) {
            Column(Modifier.fillMaxSize()) {
                // Tab icons come from the private GeneralTab.icon extension below, and labels come
                // from each tab's title.
                TabBar(GeneralTab.entries, tab, { tab = it }, { it.icon }, { it.title })
                // Error first, then notice; each is dismissed through its own action.
                state.error?.let {
                    // Keyed on actions, so a new dismiss closure is built only when a different
                    // actions instance is passed in.
                    Banner(it, error = true, onDismiss = remember(actions) { GeneralTransferAppGeneralTransferAppDismissErrorClosure(actions) })
                }
                state.notice?.let {
                    Banner(it, error = false, onDismiss = remember(actions) { GeneralTransferAppGeneralTransferAppDismissNoticeClosure(actions) })
                }
                // Weight 1f gives the tab content whatever height is left after the tab bar and
                // any banners.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (tab) {
                        GeneralTab.TRANSFER -> TransferHome(state, actions)
                        GeneralTab.HISTORY -> TransferHistory(state, actions)
                        GeneralTab.SETTINGS -> GeneralSettings(state, actions)
                    }
                }
            }
        }
        // The same dismiss closure handles both back/outside dismissal and nothing else. The Kapat
        // button uses its own close closure.
        state.textPreview?.let { preview ->
            val dismiss = remember(actions) { GeneralTransferAppGeneralTransferAppDismissPreviewClosure(actions) }
            AlertDialog(
                onDismissRequest = dismiss,
                confirmButton = {
                    TextButton(onClick = remember(actions) { GeneralTransferAppGeneralTransferAppCopyPreviewClosure(actions) }) { Text("Kopyala") }
                },
                dismissButton = {
                    Row {
                        // A truncated link is never opened, since its address may be cut off.
                        if (preview.link && !preview.truncated) {
                            TextButton(onClick = remember(actions) { GeneralTransferAppGeneralTransferAppOpenPreviewLinkClosure(actions) }) { Text("Bağlantıyı aç") }
                        }
                        TextButton(onClick = remember(actions) { GeneralTransferAppGeneralTransferAppClosePreviewClosure(actions) }) { Text("Kapat") }
                    }
                },
                title = { Text(preview.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                text = {
                    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SelectionContainer {
                            // Links are shown in the monospace style so each character of the
                            // address is easy to read. Plain text uses the body style.
                            Text(preview.value, style = if (preview.link) monoStyle() else MaterialTheme.typography.bodyMedium)
                        }
                        // The truncation is reported by preview.truncated and is not measured
                        // here. This line only explains it to the user.
                        if (preview.truncated) InfoHint("Metin çok uzun; yalnızca ilk 64 KB gösteriliyor.")
                    }
                },
            )
        }
        // The prompt id goes back with the user's answer, so the decision is tied to the
        // comparison that was shown.
        state.identity?.let { prompt ->
            // Closing the dialog without an answer would decide nothing, so outside clicks are ignored.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = { TextButton(onClick = { actions.confirmIdentity(prompt.id, true) }) { Text("Kodlar aynı") } },
                dismissButton = { TextButton(onClick = { actions.confirmIdentity(prompt.id, false) }) { Text("Kodlar farklı") } },
                title = { Text("Kodu karşılaştır") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("${prompt.name} cihazında görünen kod bununla aynı mı?", style = MaterialTheme.typography.bodyMedium)
                        Text(prompt.code, style = monoStyle().copy(fontSize = 20.sp, lineHeight = 28.sp))
                    }
                },
            )
        }
        // Like the identity dialog, this one ignores outside clicks, so it only closes through
        // accept or reject with the prompt's jobId.
        state.incoming?.let { prompt ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = { TextButton(onClick = { actions.accept(prompt.jobId) }) { Text("Kabul et") } },
                dismissButton = { TextButton(onClick = { actions.reject(prompt.jobId) }) { Text("Reddet") } },
                title = { Text("Gelen aktarım") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${prompt.name} sana ${formatCount(prompt.items)} öğe göndermek istiyor.", style = MaterialTheme.typography.bodyMedium)
                        // The size is optional, and the line is left out when the incoming prompt
                        // carries no byte count.
                        prompt.bytes?.let { Text("Boyut: ${formatBytes(it)}", style = MaterialTheme.typography.bodySmall) }
                        Text("Kayıt yeri: ${prompt.destination}", style = MaterialTheme.typography.bodySmall, color = MineDropColors.Secondary)
                        Column(Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState())) {
                            // Every name is listed, one line each. The surrounding column caps the
                            // height at 160dp and scrolls instead of growing the dialog.
                            prompt.names.forEach { Text(it, style = monoStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        }
                    }
                },
            )
        }
    }
}

/**
 * Home tab in two independently scrolling columns, weighted 1.2 to 1. The left column picks
 * content and a recipient and sends. The right column controls receiving and lists jobs still in
 * progress.
 */
@Composable
fun TransferHome(state: GeneralTransferState, actions: GeneralTransferActions) {
    // One remembered refresh closure serves both the Yenile button and the permission callback of
    // DiscoveryNotice.
    val refresh = remember(actions) { GeneralTransferAppTransferHomeRefreshClosure(actions) }
    Row(Modifier.fillMaxSize().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(
            modifier = Modifier.weight(1.2f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ContentCard(actions)
            // The card also appears with no selections when content is still being prepared or
            // some items were unreachable, so the spinner and the warning can be shown.
            if (state.selections.isNotEmpty() || state.unavailable.isNotEmpty() || state.selectionBusy) SelectionCard(state, actions)
            MineDropCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Yakındaki cihazlar", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    TextButton(onClick = refresh) { Text("Yenile") }
                    TextButton(onClick = remember(actions) { GeneralTransferAppTransferHomeScanQrClosure(actions) }) { Text("QR tara") }
                }
                DiscoveryNotice(state.discovery.status, onPermission = refresh)
                // These hints show only while no device is listed. Statuses other than the three
                // named here add nothing beyond DiscoveryNotice.
                if (state.discovery.devices.isEmpty()) {
                    when (state.discovery.status) {
                        DiscoveryStatus.STARTING, DiscoveryStatus.SEARCHING -> Hint("Aynı ağdaki cihazlar aranıyor…")
                        DiscoveryStatus.STOPPED -> Hint("Cihaz keşfi kapalı. Başlatmak için Yenile'ye bas.")
                        else -> Unit
                    }
                }
                state.discovery.devices.forEach { device -> NearbyDevice(device, state.selectedDevice, actions) }
                AddressField(actions)
            }
            MineDropCard {
                Text("Gönder", style = MaterialTheme.typography.titleMedium)
                // The recipient line depends on the target kind: a Direct target shows host:port,
                // and the other kinds show a fixed label.
                state.selectedDevice?.let { device ->
                    val detail = when (val target = device.target) {
                        is ConnectionTarget.Nearby -> "Yakındaki cihaz"
                        is ConnectionTarget.Direct -> "${target.endpoint.host}:${target.endpoint.port}"
                        is ConnectionTarget.LegacyQr -> "Eski sürüm"
                    }
                    Text("Alıcı: ${device.name} · $detail", style = MaterialTheme.typography.bodyMedium)
                }
                if (state.selections.isNotEmpty()) {
                    Hint("${formatCount(state.itemCount)} öğe · ${sizeText(state.totalBytes, state.knownBytes)}")
                }
                sendHint(state)?.let { Hint(it) }
                // Enabled only by state.canSend. When it is disabled, sendHint above it gives the
                // first reason found.
                MineDropButton("Gönder", onClick = remember(actions) { GeneralTransferAppTransferHomeSendClosure(actions) }, enabled = state.canSend)
            }
        }
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MineDropCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(if (state.receiving) "Alım açık" else "Alım kapalı", style = MaterialTheme.typography.titleMedium)
                        Hint("Diğer cihazlar bu cihazı \"${state.name}\" adıyla görür.")
                    }
                    // The Switch hands the new checked value to the remembered receiving closure.
                    // The displayed state still comes only from state.receiving.
                    Switch(checked = state.receiving, onCheckedChange = remember(actions) { GeneralTransferAppTransferHomeReceivingClosure(actions) })
                }
                if (!state.ready) Hint("MineDrop hazırlanıyor…")
                if (state.legacyReceiving) Hint("Eski sürüm bir cihazdan alım sürüyor.")
                state.connectionAddress?.let { address ->
                    Text("Bağlantı adresi", style = MaterialTheme.typography.labelMedium, color = MineDropColors.Secondary)
                    SelectionContainer { Text(address, style = monoStyle()) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // showQr(false) asks for the normal QR code. The legacy QR variant is offered
                    // only when actions.supportsLegacyQr is true.
                    MineDropButton("QR göster", onClick = { actions.showQr(false) }, modifier = Modifier.weight(1f), outlined = true)
                    if (actions.supportsLegacyQr) {
                        MineDropButton("Eski sürüm QR", onClick = { actions.showQr(true) }, modifier = Modifier.weight(1f), outlined = true)
                    }
                }
            }
            Text("Süren aktarımlar", style = MaterialTheme.typography.titleMedium)
            if (state.active.isEmpty()) Hint("Şu anda süren aktarım yok.")
            // Active jobs use the same JobCard as history, which draws progress and controls for
            // jobs that are not terminal.
            state.active.forEach { JobCard(it, state, actions) }
        }
    }
}

/**
 * History lists terminal jobs, then legacy entries under a heading of their own. Both lists are
 * keyed by id for stable item identity. Keys must stay unique across both lists, because
 * LazyColumn rejects duplicate keys.
 */
@Composable
fun TransferHistory(state: GeneralTransferState, actions: GeneralTransferActions) {
    // Recomputed on every recomposition from state.jobs, so a job moves here as soon as its
    // terminal flag is set.
    val finished = state.jobs.filter { it.job.terminal }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Tamamlanan aktarımlar", style = MaterialTheme.typography.titleMedium) }
        if (finished.isEmpty()) item { Hint("Henüz tamamlanan aktarım yok.") }
        items(finished, key = { it.job.id }) { JobCard(it, state, actions) }
        if (state.legacyHistory.isNotEmpty()) {
            item { Text("Eski sürümle yapılan aktarımlar", style = MaterialTheme.typography.titleMedium) }
            items(state.legacyHistory, key = { it.id }) { entry ->
                MineDropCard(gap = 2.dp) {
                    Text(entry.deviceName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                    Hint(
                        "${directionLabel(entry.direction)} · ${formatCount(entry.items.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())} öğe · " +
                            "${formatBytes(entry.bytes)} · ${if (entry.completed) "Tamamlandı" else "Tamamlanmadı"}",
                    )
                }
            }
        }
    }
}

/**
 * Settings tab: device name, save folder, trusted peers and product information.
 */
@Composable
fun GeneralSettings(state: GeneralTransferState, actions: GeneralTransferActions) {
    // The field restarts from the saved name whenever the saved name changes.
    var name by remember(state.name) { mutableStateOf(state.name) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        MineDropCard {
            Text("Cihaz adı", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // Enabled only if the trimmed draft is non-blank and differs from the saved name. For
            // example, saved "Laptop" and typed " Laptop " stays disabled. The trimmed value is
            // what gets saved.
            MineDropButton("Adı kaydet", onClick = { actions.saveName(name.trim()) }, enabled = name.isNotBlank() && name.trim() != state.name)
        }
        MineDropCard {
            Text("Kayıt klasörü", style = MaterialTheme.typography.titleMedium)
            // A readable destination label is preferred, with the raw destination as the fallback.
            Text(state.destinationLabel ?: state.destination, style = monoStyle())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Changing the folder is offered only when state.destinationEditable is true.
                // Opening it is always offered.
                if (state.destinationEditable) {
                    MineDropButton("Klasörü değiştir", onClick = remember(actions) { GeneralTransferAppGeneralSettingsChooseDestinationClosure(actions) }, modifier = Modifier.weight(1f), outlined = true)
                }
                MineDropButton("Klasörü aç", onClick = remember(actions) { GeneralTransferAppGeneralSettingsOpenDestinationClosure(actions) }, modifier = Modifier.weight(1f), outlined = true)
            }
        }
        MineDropCard {
            Text("Güvenilen cihazlar", style = MaterialTheme.typography.titleMedium)
            if (state.peers.isEmpty()) Hint("Henüz güvenilen cihaz yok.")
            state.peers.forEach { peer ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AssetIcon(MineDropIcon.ComputerSmall)
                    Text(peer.name, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f).padding(start = 10.dp))
                    // Peers are forgotten by identity, not by the displayed name.
                    TextButton(onClick = { actions.forget(peer.identity) }) { Text("Unut") }
                }
            }
        }
        MineDropCard(gap = 2.dp) {
            Text(ProductInfo.name, style = MaterialTheme.typography.titleMedium)
            Hint(ProductInfo.publisher)
            Hint(ProductInfo.website)
        }
    }
}

/**
 * Content picker: buttons for files, folder and media, plus a field for typing text or a link. The
 * typed text lives only here and is cleared after each add.
 */
@Composable
private fun ContentCard(actions: GeneralTransferActions) {
    var text by remember { mutableStateOf("") }
    MineDropCard {
        Text("Ne göndereceksin?", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // TEXT is left out of the button row. Its label is used for the text field instead.
            listOf(ContentChoice.FILES, ContentChoice.FOLDER, ContentChoice.MEDIA).forEach { choice ->
                MineDropButton(choice.label, onClick = { actions.chooseContent(choice) }, modifier = Modifier.weight(1f), outlined = true)
            }
        }
        // Text and links are typed here rather than picked from a file chooser.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(ContentChoice.TEXT.label) },
            maxLines = 4,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Text is passed as typed, surrounding whitespace included, while a link is trimmed
            // first. Both buttons need non-blank input and clear the field after the call.
            MineDropButton("Metin ekle", onClick = { actions.addText(text, false); text = "" }, modifier = Modifier.weight(1f), enabled = text.isNotBlank(), outlined = true)
            MineDropButton("Bağlantı ekle", onClick = { actions.addText(text.trim(), true); text = "" }, modifier = Modifier.weight(1f), enabled = text.isNotBlank(), outlined = true)
        }
    }
}

/**
 * Lists each prepared selection with its item count and size. It also shows a spinner while
 * content is being prepared, plus the unreachable items with a choice to continue without them.
 */
@Composable
private fun SelectionCard(state: GeneralTransferState, actions: GeneralTransferActions) {
    MineDropCard {
        Text("Seçilenler", style = MaterialTheme.typography.titleMedium)
        state.selections.forEach { selection ->
            val manifest = selection.manifest
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(manifestTitle(manifest), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Hint("${formatCount(manifest.entries.size)} öğe · ${sizeText(manifest.totalBytes, manifest.knownBytes)}")
                }
                // Selections are removed by their manifest's transferId.
                TextButton(onClick = { actions.removeSelection(manifest.transferId) }) { Text("Kaldır") }
            }
        }
        if (state.selectionBusy) {
            Busy("İçerik hazırlanıyor…")
        }
        if (state.unavailable.isNotEmpty()) {
            // Only the names of the unreachable items are joined into one comma-separated line.
            InfoHint("Erişilemeyen öğeler: " + state.unavailable.joinToString(", ") { it.name }, error = true)
            MineDropButton("Erişilebilenlerle devam et", onClick = { actions.continueAvailable() }, outlined = true)
        }
        QuietButton("Seçimi temizle", onClick = { actions.clearSelection() })
    }
}

/**
 * One nearby device row. It is clickable only when the device accepts transfers and advertises
 * version 2.
 */
@Composable
private fun NearbyDevice(device: DiscoveredDevice, selected: SelectedDevice?, actions: GeneralTransferActions) {
    val advertisement = device.advertisement
    val usable = advertisement.acceptingTransfers && 2 in advertisement.versions
    // Only a Nearby target with the same serviceId counts as chosen. A Direct or LegacyQr
    // selection never highlights a nearby row.
    val chosen = (selected?.target as? ConnectionTarget.Nearby)?.serviceId == device.serviceId
    // The first matching case wins. For example, a device that is not accepting and also lacks
    // version 2 shows "Alımı kapalı".
    val detail = when {
        !advertisement.acceptingTransfers -> "Alımı kapalı"
        2 !in advertisement.versions -> "MineDrop sürümü güncellenmeli"
        chosen -> "Seçildi"
        else -> "Seçmek için tıkla"
    }
    val shape = RoundedCornerShape(4.dp)
    // Clipping comes before the border so both follow the 4dp corners. Unusable rows are dimmed to
    // 0.6 alpha, and their clicks are disabled.
    Box(
        Modifier
            .clip(shape)
            .then(if (chosen) Modifier.border(BorderStroke(2.dp, MineDropColors.Accent), shape) else Modifier)
            .alpha(if (usable) 1f else 0.6f)
            .clickable(enabled = usable) { actions.selectDevice(device.serviceId) },
    ) {
        DeviceCard(advertisement.name, detail)
    }
}

/**
 * Manual connection by address. The typed address is trimmed before it is passed to connect, and
 * the field keeps its text afterward.
 */
@Composable
private fun AddressField(actions: GeneralTransferActions) {
    var address by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            modifier = Modifier.weight(1f),
            label = { Text("Adresle bağlan") },
            placeholder = { Text("minedrop://connect?…") },
            singleLine = true,
        )
        MineDropButton("Bağlan", onClick = { actions.connect(address.trim()) }, modifier = Modifier.weight(0.35f), enabled = address.isNotBlank())
    }
}

/**
 * Card for one job. Running jobs show progress and pause/resume/cancel controls. Finished jobs
 * show the size, and for received jobs their verified files with open and optional gallery-save
 * buttons.
 */
@Composable
private fun JobCard(item: GeneralJob, state: GeneralTransferState, actions: GeneralTransferActions) {
    val job = item.job
    val manifest = job.manifest
    // Only jobs that are not terminal get the shaded card, which sets active jobs apart.
    MineDropCard(shaded = !job.terminal) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            AssetIcon(if (job.state == TransferJobState.COMPLETED) MineDropIcon.Verified else MineDropIcon.TransferLarge)
            Column(Modifier.weight(1f)) {
                Text(item.deviceName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                Hint("${directionLabel(job.direction)} · ${manifestTitle(manifest)} · ${formatCount(manifest.entries.size)} öğe")
            }
            Text(jobStatus(job), style = MaterialTheme.typography.labelMedium, color = MineDropColors.Accent)
        }
        if (job.terminal) {
            Hint("Boyut: ${sizeText(manifest.totalBytes, manifest.knownBytes)}")
        } else {
            val total = manifest.totalBytes
            // Byte progress when the size is known, otherwise the share of processed items.
            val fraction = (if (total != null && total > 0) job.progress.bytes.toFloat() / total else job.progress.processedItems.toFloat() / manifest.entries.size).coerceIn(0f, 1f)
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
            // "?" stands in for the total when the manifest has no known size.
            Hint("${formatBytes(job.progress.bytes)} / ${total?.let(::formatBytes) ?: "?"}")
        }
        job.failure?.let { InfoHint(failureMessage(it), error = true) }
        job.rejection?.let { InfoHint(rejectionMessage(it), error = true) }
        if (!job.terminal) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // PAUSED offers resume. DRAFT offers neither pause nor resume, and other running
                // states offer pause. Cancel is offered for every job that is not terminal.
                if (job.state == TransferJobState.PAUSED) {
                    MineDropButton("Devam et", onClick = { actions.resume(job.id) }, modifier = Modifier.weight(1f))
                } else if (job.state != TransferJobState.DRAFT) {
                    MineDropButton("Duraklat", onClick = { actions.pause(job.id) }, modifier = Modifier.weight(1f), outlined = true)
                }
                MineDropButton("İptal et", onClick = { actions.cancel(job.id) }, modifier = Modifier.weight(1f), outlined = true)
            }
        }
        // Only finished received jobs list their files.
        if (job.terminal && job.direction == TransferDirection.RECEIVE) {
            item.destination?.let { Hint("Kayıt yeri: $it") }
            // IDs of entries whose result is VERIFIED. Other entries are not offered for opening
            // or saving.
            val verified = job.results.filter { it.status == TransferItemStatus.VERIFIED }.map { it.entryId }.toSet()
            // Folders are left out because only individual files get open and save buttons.
            val entries = manifest.entries.filter { it.id in verified && it.kind != TransferContentKind.FOLDER }
            // saveMediaToGallery is nullable. When it is null, no gallery button is drawn.
            val save = actions.saveMediaToGallery
            entries.take(MAX_ENTRIES).forEach { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.relativePath, style = monoStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // The gallery button also needs galleryMediaKind to recognise the entry. It is
                    // disabled while any gallery save is in progress.
                    if (save != null && galleryMediaKind(entry) != null) {
                        TextButton(onClick = { save(job.id, entry.id) }, enabled = !state.savingToGallery) { Text("Galeriye kaydet") }
                    }
                    TextButton(onClick = { actions.openItem(job.id, entry.id) }) { Text("Aç") }
                }
            }
            // For example, 25 eligible entries show 20 rows and "ve 5 öğe daha".
            if (entries.size > MAX_ENTRIES) Hint("ve ${formatCount(entries.size - MAX_ENTRIES)} öğe daha")
        }
    }
}

@Composable
private fun Banner(message: String, error: Boolean, onDismiss: () -> Unit) {
    // The message takes the remaining width, and the Kapat button stays at the end.
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { InfoHint(message, error = error) }
        TextButton(onClick = onDismiss) { Text("Kapat") }
    }
}

@Composable
internal fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MineDropColors.Secondary)
}

/** A small spinner with what is being waited for. */
@Composable
internal fun Busy(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Hint(text)
    }
}

/** The tab bar of both apps: an icon and a label per tab. */
@Composable
internal fun <T> TabBar(tabs: List<T>, selected: T, onSelect: (T) -> Unit, icon: (T) -> MineDropIcon, label: (T) -> String) {
    TabRow(selectedTabIndex = tabs.indexOf(selected), containerColor = MineDropColors.Surface) {
        tabs.forEach { item ->
            Tab(selected = selected == item, onClick = { onSelect(item) }, modifier = Modifier.heightIn(min = 48.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AssetIcon(icon(item))
                    Text(label(item), style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

/** Entries listed per finished job; the rest are counted. */
private const val MAX_ENTRIES = 20

/**
 * Maps each GeneralTab to its tab-bar icon. The when covers all three tabs, so a new tab needs an
 * icon here.
 */
private val GeneralTab.icon: MineDropIcon
    get() = when (this) {
        GeneralTab.TRANSFER -> MineDropIcon.Transfer
        GeneralTab.HISTORY -> MineDropIcon.History
        GeneralTab.SETTINGS -> MineDropIcon.Settings
    }

/**
 * Any direction other than SEND is labelled "Gelen".
 */
private fun directionLabel(direction: TransferDirection) = if (direction == TransferDirection.SEND) "Giden" else "Gelen"

/** The first top-level name, with the count of the other top-level items. */
private fun manifestTitle(manifest: TransferManifest): String {
    // Root ids with no matching entry are dropped, so the count covers only the roots that were
    // found.
    val roots = manifest.rootIds.mapNotNull { id -> manifest.entries.firstOrNull { it.id == id }?.relativePath }
    // For example, roots "a.txt", "b" and "c" give "a.txt +2", and a single root gives just its
    // path.
    return roots.first() + if (roots.size > 1) " +${roots.size - 1}" else ""
}

/** A known total, or "en az" the declared bytes when some sizes are unknown. */
private fun sizeText(total: Long?, known: Long) = total?.let(::formatBytes) ?: "en az ${formatBytes(known)}"

/** Why the send button is disabled, or null when it is enabled. */
private fun sendHint(state: GeneralTransferState): String? = when {
    // Reasons are checked in order and the first match wins. For example, a state that is not
    // ready and also has no selection shows "MineDrop hazırlanıyor.".
    state.canSend -> null
    !state.ready -> "MineDrop hazırlanıyor."
    state.selectionBusy -> "İçerik hazırlanıyor."
    state.selections.isEmpty() -> "Göndermek için içerik seç."
    state.unavailable.isNotEmpty() -> "Erişilemeyen öğeler var: devam etmeyi seç ya da seçimi temizle."
    state.selectedDevice == null -> "Bir cihaz seç veya adresle bağlan."
    // A legacy QR target blocks sending from here. Any remaining case is reported as the chosen
    // device not receiving.
    state.selectedDevice.target is ConnectionTarget.LegacyQr -> "Seçilen cihazın MineDrop sürümü güncellenmeli."
    else -> "Seçilen cihaz şu anda alım yapmıyor."
}
