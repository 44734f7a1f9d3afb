/*
 * A preview title and value, with flags marking links and truncated values.
 */
package com.fenlefen.minedrop.ui

data class TextPreview(
    val title: String,
    val value: String,
    val link: Boolean,
    val truncated: Boolean,
)
