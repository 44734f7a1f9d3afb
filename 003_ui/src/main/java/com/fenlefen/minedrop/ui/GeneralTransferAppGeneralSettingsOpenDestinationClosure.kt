/*
 * Wraps actions.openDestination as a no-argument function object for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppGeneralSettingsOpenDestinationClosure(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.openDestination()
}
