/*
 * Status choices, each with a title, subtitle and preset text, plus the priority and message type
 * that select a cooldown tier.
 */
package id.dalvefen.app.mesh

enum class EmergencyStatusAction(
    val title: String,
    val subtitle: String,
    val priority: Int,
    val msgType: Int,
    val presetText: String,
) {
    /**
     * Same priority, message type and text as the "aman" quick action.
     */
    SAFE(
        title = "Saya Aman",
        subtitle = "Kabar kondisi selamat",
        priority = 3,
        msgType = 9,
        presetText = "Saya dalam kondisi aman.",
    ),
    SEPARATED(
        title = "Terpisah / Cari Rombongan",
        subtitle = "Minta koordinasi titik temu",
        priority = 2,
        msgType = 1,
        presetText = "Saya terpisah dari rombongan, posisi terakhir dekat [Titik Acuan/Gang].",
    ),
    /**
     * Priority 1 makes CooldownTier.forMessage return MEDICAL_CRITICAL whatever the msgType.
     */
    MEDICAL_HELP(
        title = "Butuh Bantuan Medis",
        subtitle = "Prioritas tertinggi (3s cooldown)",
        priority = 1,
        msgType = 2,
        presetText = "Butuh bantuan medis segera, mohon kirim tim.",
    ),
}
