/*
 * Maps a message's priority and type to a cooldown tier with a fixed duration.
 */
package id.dalvefen.app.mesh

enum class CooldownTier(val durationMs: Long) {
    MEDICAL_CRITICAL(0L),
    STATUS_PRESET_LOCATION(8_000L),
    CUSTOM_CHAT_15_WORDS(0L);

    companion object {
        /**
         * Priority 1 is checked first and beats type 99; priority 2 with type 1 gets the 8000ms
         * tier.
         */
        fun forMessage(priority: Int, msgType: Int): CooldownTier = when {
            priority == MeshPacketCodec.PRIORITY_CRITICAL -> MEDICAL_CRITICAL
            msgType == MeshPacketCodec.MSG_TYPE_CUSTOM_CHAT || priority == MeshPacketCodec.PRIORITY_CUSTOM_CHAT -> CUSTOM_CHAT_15_WORDS
            else -> STATUS_PRESET_LOCATION
        }
    }
}
