/*
 * Holds a fixed, ordered list of one-tap emergency presets. Each preset carries the priority and
 * message type that CooldownTier.forMessage uses to pick its cooldown.
 */
package id.dalvefen.app.mesh

object EmergencyQuickActions {
    /**
     * Every priority-1 entry is marked critical and uses msgType 2, so forMessage returns
     * MEDICAL_CRITICAL, which has no cooldown. Priority-2 and priority-3 entries fall to
     * STATUS_PRESET_LOCATION, so for example "bantuan" and "aman" share one 8000ms cooldown. Ids
     * are distinct across the list.
     */
    val all: List<EmergencyQuickAction> = listOf(
        EmergencyQuickAction(
            id = "sos",
            label = "SOS",
            text = "SOS! Butuh pertolongan segera di lokasi saya.",
            priority = 1,
            msgType = 2,
            critical = true,
        ),
        EmergencyQuickAction(
            id = "bantuan",
            label = "Butuh Bantuan",
            text = "Butuh bantuan segera di lokasi saya.",
            priority = 2,
            msgType = 1,
        ),
        EmergencyQuickAction(
            id = "pingsan",
            label = "Ada Pingsan",
            text = "Ada orang pingsan, butuh bantuan medis segera.",
            priority = 1,
            msgType = 2,
            critical = true,
        ),
        EmergencyQuickAction(
            id = "tersesat",
            label = "Tersesat",
            text = "Saya tersesat, mohon arahkan ke titik kumpul terdekat.",
            priority = 2,
            msgType = 1,
        ),
        EmergencyQuickAction(
            id = "terjebak",
            label = "Terjebak / Kebakaran",
            text = "Saya terjebak, butuh pertolongan segera.",
            priority = 1,
            msgType = 2,
            critical = true,
        ),
        EmergencyQuickAction(
            id = "aman",
            label = "Saya Aman",
            text = "Saya dalam kondisi aman.",
            priority = 3,
            msgType = 9,
        ),
        EmergencyQuickAction(
            id = "ditangani",
            label = "Sudah Ditangani",
            text = "Situasi sudah ditangani. Terima kasih.",
            priority = 3,
            msgType = 9,
        ),
    )
}
