/*
 * Wraps the user's code comparison for trusted-device pairing. Before prompting, it opens a
 * pairing authorization in the store for the remote identity and keeps it in permit. The callback
 * it registers cancels pairingScope if that device's trust is revoked while pairing is in
 * progress.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.TrustAuthorization
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class TrustedDevicesVerifyTrustedVerifiedClosure(
    private val permit: AtomicReference<TrustAuthorization?>,
    private val store: Store,
    private val compare: suspend (PairingChallenge) -> Boolean,
    private val pairingScope: CoroutineScope,
) : suspend (PairingChallenge) -> Boolean {
    override suspend fun invoke(challenge: PairingChallenge): Boolean {
        permit.set(
            store.beginPairing(challenge.remoteIdentity) {
                pairingScope.cancel("device trust was revoked")
            },
        )
        return compare(challenge)
    }
}
