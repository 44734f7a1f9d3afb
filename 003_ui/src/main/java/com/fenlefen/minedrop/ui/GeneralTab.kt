/*
 * Lists the three top-level tabs, each carrying its displayed title.
 */
package com.fenlefen.minedrop.ui

enum class GeneralTab(val title: String) { TRANSFER("Gönder / Al"), HISTORY("Geçmiş"), SETTINGS("Ayarlar") }
