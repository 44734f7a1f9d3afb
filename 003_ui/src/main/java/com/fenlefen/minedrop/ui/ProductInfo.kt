/*
 * Holds three compile-time string constants: the product name, the publisher and the website.
 */
package com.fenlefen.minedrop.ui

object ProductInfo {
    const val name = "MineDrop"
    const val publisher = "Example Studio"
    const val website = "https://publisher.example/minedrop"
}
