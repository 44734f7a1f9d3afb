package com.fenlefen.minedrop.ui

/**
 * Forwards a no-argument UI callback to chooseDestination; holds no other state.
 */
internal class GeneralTransferAppGeneralSettingsClosure3x1x1x1(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.chooseDestination()
}
