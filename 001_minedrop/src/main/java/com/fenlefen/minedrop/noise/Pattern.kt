package com.fenlefen.minedrop.noise

enum class Pattern {
    /** No static keys on either side. */
    NN,

    /** [NN] with a pre-shared key mixed into the first message. */
    NNpsk0,

    /** The responder's static key is known in advance; the initiator reveals its own. */
    IK,

    /** Both static keys transfer over three messages. */
    XX;

    /** The full protocol name both sides must agree on byte for byte. */
    val protocolName: String get() = "Noise_${name}_25519_ChaChaPoly_BLAKE2b"

    /**
     * Both sides index these tables with the same message counter; even entries are sent by the
     * initiator.
     */
    internal val messages: List<List<Token>>
        get() = when (this) {
            NN -> listOf(listOf(Token.E), listOf(Token.E, Token.EE))
            // PSK comes before E so the ephemeral key is mixed into an already keyed state.
            NNpsk0 -> listOf(listOf(Token.PSK, Token.E), listOf(Token.E, Token.EE))
            IK -> listOf(
                listOf(Token.E, Token.ES, Token.S, Token.SS),
                listOf(Token.E, Token.EE, Token.SE)
            )
            XX -> listOf(
                listOf(Token.E),
                listOf(Token.E, Token.EE, Token.S, Token.ES),
                listOf(Token.S, Token.SE)
            )
        }
}
