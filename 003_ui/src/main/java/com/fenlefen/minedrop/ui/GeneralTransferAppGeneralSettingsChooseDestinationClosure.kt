/*
 * Wraps actions.chooseDestination as a no-argument function object for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppGeneralSettingsChooseDestinationClosure(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.chooseDestination()
}
