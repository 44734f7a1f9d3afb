/*
 * Gates transfers through one shared slot: the `active` reference holds an opaque token while a
 * transfer owns it, and null when free. Tokens are taken and released with identity
 * `compareAndSet`, so one transfer cannot free another's claim. Outgoing sends may claim a slot
 * reserved earlier through `reserveSending`, or run with a fresh token. Send and receive each run
 * their work in `ownSession` and clean up in `finally` blocks. Receive also records the request on
 * screen in `pending`, which `incoming` exposes read-only.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferCancel
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Admits at most one transfer at a time, incoming or outgoing, and exposes
 * the incoming request that is waiting for a decision.
 */
class TransferAdmission(
    internal val destination: () -> String,
    internal val confirmationMs: Long,
    capabilities: Set<TransferContentKind>,
    internal val resumePolicy: TransferResumePolicy? = null,
) {
  /**
   * Defaults to `TransferManifest.CONSENT_TIMEOUT_MS` and to every `TransferContentKind`.
   */
  constructor(
      destination: () -> String,
      capabilities: Set<TransferContentKind> = TransferContentKind.entries.toSet(),
      resumePolicy: TransferResumePolicy? = null,
  ) : this(destination, TransferManifest.CONSENT_TIMEOUT_MS, capabilities, resumePolicy)

  internal val supported = capabilities.toSet()
  /**
   * The timeout must fit a positive Int. For example, 0 and 3_000_000_000 both fail here.
   */
  init { require(confirmationMs in 1L..Int.MAX_VALUE) { "invalid consent timeout" } }
  internal val enabled = AtomicBoolean(true)
  /**
   * Compared by identity, so a plain `Any()` works as a unique owner token.
   */
  internal val active = AtomicReference<Any?>(null)
  internal val pending = MutableStateFlow<IncomingTransfer?>(null)
  val incoming: StateFlow<IncomingTransfer?> = pending.asStateFlow()
  val busy: Boolean get() = active.get() != null

  /** Reserves the outgoing slot, or returns null if another transfer holds it. */
  fun reserveSending(): SendingSlot? {
    // A new object per call, so no two reservations share a token.
    val claim = Any()
    return if (active.compareAndSet(null, claim)) SendingSlot(this, claim) else null
  }
  var receivingEnabled: Boolean
    get() = enabled.get()
    set(value) {
      enabled.set(value)
      // Only disabling acts on the waiting request, declining it with RECEIVING_DISABLED.
      // Re-enabling leaves `pending` untouched.
      if (!value) pending.value?.decline(TransferRejection.RECEIVING_DISABLED)
    }

  suspend fun send(
      session: SecureSession,
      manifest: TransferManifest,
      onAccepted: suspend (ApprovedTransfer) -> Unit,
  ): TransferConsent = send(session, manifest, slot = null, onAccepted)

  internal suspend fun send(
      session: SecureSession,
      manifest: TransferManifest,
      slot: SendingSlot?,
      onAccepted: suspend (ApprovedTransfer) -> Unit,
  ): TransferConsent {
    // The manifest is snapshotted once, before any session work starts.
    val snapshot = manifest.snapshot()
    // With a slot, its token comes from `claim`, which throws if the slot was closed, reused or
    // made by another admission. Without one, the token is fresh and not yet in `active`.
    val token = slot?.claim(this) ?: Any()
    // Set once the slot is held, so it is released on the way out.
    val reserved = AtomicReference<Boolean?>(slot != null)
    try {
      return ownSession(session, TransferAdmissionSendClosure(session, reserved, this, token, snapshot, onAccepted))
    } finally {
      // The slot is freed only when `reserved` reads true and `active` still holds this token. A
      // slot taken by another transfer is left alone.
      if (reserved.get() == true) active.compareAndSet(token, null)
    }
  }

  suspend fun receive(
      connection: TrustedConnection,
      onAccepted: suspend (ApprovedTransfer) -> Unit,
  ) = receive(connection, TransferAdmissionReceiveRequestClosure(), onAccepted)

  internal suspend fun requestResume(
      session: SecureSession,
      binding: TransferBinding,
  ) = ownSession(session, TransferAdmissionRequestResumeClosure(session, binding))

  internal suspend fun receive(
      connection: TrustedConnection,
      onRequest: suspend (IncomingTransfer) -> Unit,
      onAccepted: suspend (ApprovedTransfer) -> Unit,
  ) = receive(connection, onResume = null, onRequest, onAccepted)

  internal suspend fun receive(
      connection: TrustedConnection,
      onResume: (
          suspend (DeviceIdentity, TransferBinding) -> TransferRejection?
      )?,
      onRequest: suspend (IncomingTransfer) -> Unit,
      onAccepted: suspend (ApprovedTransfer) -> Unit,
  ): TransferConsent {
    val session = connection.session
    val token = Any()
    // Starts false, and the `finally` below frees the slot only if this reads true by then.
    val reserved = AtomicReference<Boolean?>(false)
    val prompt = AtomicReference<IncomingTransfer?>(null)
    try {
      return ownSession(
          session,
          TransferAdmissionReceiveClosure(
              session, connection, onResume, this, token, reserved, onRequest, prompt, onAccepted))
    } finally {
      // A request still recorded on exit is declined with DECLINED. It is cleared from `pending`
      // only if it is still the current value, so a newer request survives.
      prompt.get()?.let {
        it.decline(TransferRejection.DECLINED)
        pending.compareAndSet(it, null)
      }
      if (reserved.get() == true) active.compareAndSet(token, null)
    }
  }

  internal suspend fun cancelled(
      session: SecureSession,
      message: Msg,
      binding: TransferBinding,
  ): Nothing {
    // A BYE or a cancel for this binding ends the transfer; any other message
    // is a protocol fault.
    if (message != Bye && (message !is TransferCancel || message.binding != binding)) {
      session.reject(ErrorCode.PROTOCOL_ERROR)
    }
    // Reached for every message, including after `reject` returns, so callers always leave through
    // `TransferCancelled`.
    throw TransferCancelled()
  }

  /** Runs [block] in its own coroutine scope bound to [session]. */
  internal suspend fun <T> ownSession(
      session: SecureSession,
      block: suspend CoroutineScope.() -> T,
  ): T = coroutineScope(TransferAdmissionOwnSessionClosure(block, session))

  class SendingSlot internal constructor(
      private val owner: TransferAdmission,
      private val token: Any,
  ) {
    private val used = AtomicBoolean(false)
    internal fun claim(admission: TransferAdmission): Any {
      // All three conditions must hold. Once `close` has freed the slot, or a first `claim` has
      // set `used`, any later claim fails.
      check(owner === admission && owner.active.get() === token && used.compareAndSet(false, true)) {
        "outgoing slot is no longer available"
      }
      return token
    }
    fun close() {
      // Does nothing unless `active` still holds this token, so calling it again is harmless.
      owner.active.compareAndSet(token, null)
    }
  }
}

/**
 * Builds a fresh `TransferManifest` from only `transferId`, `rootIds` and `entries`.
 */
internal fun TransferManifest.snapshot(): TransferManifest =
    TransferManifest(transferId = transferId, rootIds = rootIds, entries = entries)
