/*
 * Lists each icon with its SVG asset file name and an integer size, from 16 for Info up to 64 for
 * Monitor.
 */
package com.fenlefen.minedrop.ui

enum class MineDropIcon(val file: String, val size: Int) {
    Transfer("transfer.svg", 20),
    History("history.svg", 20),
    Settings("settings.svg", 20),
    Photo("photo.svg", 24),
    Video("video.svg", 24),
    Selected("selected.svg", 18),
    ComputerSmall("computer-small.svg", 18),
    Computer("computer.svg", 28),
    Info("info.svg", 16),
    Verified("verified.svg", 28),
    Phone("phone.svg", 42),
    TransferLarge("transfer-large.svg", 28),
    Monitor("monitor.svg", 64)
}
