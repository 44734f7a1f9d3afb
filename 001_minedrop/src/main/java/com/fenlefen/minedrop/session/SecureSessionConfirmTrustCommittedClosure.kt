package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Hello
import com.fenlefen.minedrop.wire.HelloAck

/**
 * Runs the wire-version handshake.
 *
 * <p>The initiator sends Hello and expects HelloAck, throwing [RemoteError] on an Error reply.
 * The responder expects a Hello offering version 2 and answers with HelloAck; anything else is
 * rejected.
 *
 * @param initiator true when this side sends Hello first.
 */
internal class SecureSessionConfirmTrustCommittedClosure(
  private val initiator: Boolean,
  private val session: SecureSession,
) : suspend () -> Unit {
  override suspend fun invoke() {
    if (initiator) {
      session.send(Hello(listOf(2)))
      val reply = session.receive()
      // An Error reply surfaces the peer's code instead of a protocol error.
      if (reply is Error) throw RemoteError(reply.code)
      // Only an ack for exactly version 2 is accepted; any other reply is rejected below.
      if (reply == HelloAck(2)) return
      // Reached for any reply other than an Error or HelloAck(2), such as HelloAck(1).
      session.reject(ErrorCode.PROTOCOL_ERROR)
    } else {
      val first = session.receive()
      // The smart cast on the next line needs reject to never return.
      if (first !is Hello) session.reject(ErrorCode.PROTOCOL_ERROR)
      // Version 2 is the only one offered or acknowledged, so the peer's list must contain it.
      if (2 !in first.versions) {
        session.reject(ErrorCode.NO_COMMON_VERSION)
      }
      // The responder acks 2 whatever else the peer listed.
      session.send(HelloAck(2))
    }
  }
}
