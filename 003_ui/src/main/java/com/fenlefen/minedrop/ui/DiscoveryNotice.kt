/*
 * Shows an error hint for three discovery statuses and, only when permission was denied, a button
 * that calls onPermission; any other status renders nothing.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenlefen.minedrop.device.DiscoveryStatus

@Composable
fun DiscoveryNotice(status: DiscoveryStatus, onPermission: () -> Unit) {
    // Any status outside the three listed branches returns from the composable early, so no Column
    // is emitted.
    val text = when (status) {
        DiscoveryStatus.PERMISSION_DENIED -> "Yakındaki cihazları bulmak için yerel ağ izni gerekli."
        DiscoveryStatus.NETWORK_UNAVAILABLE -> "Yerel ağ bulunamadı. Wi-Fi veya kablolu ağ bağlantını kontrol et."
        DiscoveryStatus.FAILED -> "Cihaz keşfi başlatılamadı."
        else -> return
    }
    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        InfoHint(text, error = true)
        // The caller supplies onPermission, so this composable never requests the permission
        // itself.
        if (status == DiscoveryStatus.PERMISSION_DENIED) TextButton(onClick = onPermission) { Text("İzin ver") }
    }
}
