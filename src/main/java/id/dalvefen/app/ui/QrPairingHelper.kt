/*
 * Turns a local identity or a group into a pipe-separated text payload, parses such payloads back,
 * and draws a payload as a black-and-white QR bitmap. Identity payloads are written as BC2.
 * Decoding also accepts BC1 and a JSON form, and returns null when a payload is malformed or lacks
 * a user id or public key. Group payloads use GRP1 and decode straight into a GroupEntity.
 */
package id.dalvefen.app.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.GroupEntity

object QrPairingHelper {
    private val gson = Gson()

    /**
     * Pipes in the display name become spaces so the name cannot add fields and shift later ones;
     * for example, "A|B" is written as "A B".
     */
    fun encodePayload(identity: LocalIdentity): String {
        val safeName = identity.displayName.replace("|", " ").trim()
        return listOf(
            "BC2",
            identity.userId,
            safeName,
            identity.publicKeyB64,
            CryptoManager.resolveMeshIdHex(identity.userId, identity.meshIdHex)
        ).joinToString("|")
    }

    /**
     * Formats are tried in order: BC2, then BC1, then JSON. A blank user id or public key rejects
     * the payload in every form.
     */
    fun decodePayload(raw: String): QrPairingPayload? {
        val trimmed = raw.trim()
        if (trimmed.startsWith("BC2|")) {
            val parts = trimmed.split("|")
            // Fields past the fifth are ignored; for example, "BC2|u1|Ann|KEY|ab12" splits into
            // exactly five parts.
            if (parts.size < 5) return null
            val userId = parts[1].trim()
            val displayName = parts[2].trim()
            val publicKey = parts[3].trim()
            val meshIdHex = parts[4].trim()
            if (userId.isBlank() || publicKey.isBlank()) return null
            return QrPairingPayload(
                userId = userId,
                username = "", // No username in this format
                displayName = displayName,
                publicKeyB64 = publicKey,
                meshIdHex = meshIdHex
            )
        }
        if (trimmed.startsWith("BC1|")) {
            val parts = trimmed.split("|")
            if (parts.size < 6) return null
            val userId = parts[1].trim()
            val username = parts[2].trim()
            val displayName = parts[3].trim()
            val publicKey = parts[4].trim()
            val meshIdHex = parts[5].trim()
            if (userId.isBlank() || publicKey.isBlank()) return null
            // BC1 carries a username, and an empty display name falls back to it.
            return QrPairingPayload(
                userId = userId,
                username = username,
                displayName = if (displayName.isBlank()) username else displayName,
                publicKeyB64 = publicKey,
                meshIdHex = meshIdHex
            )
        }

        // The DALVEFEN: prefix is optional here. Any parse failure, null result or exception
        // while checking the fields is caught and gives null.
        return runCatching {
            gson.fromJson(trimmed.removePrefix("DALVEFEN:"), QrPairingPayload::class.java)
                .takeIf { it.userId.isNotBlank() && it.publicKeyB64.isNotBlank() }
        }.getOrNull()
    }

    /**
     * The field order here must match the indices read in decodeGroupPayload.
     */
    fun encodeGroupPayload(group: GroupEntity): String {
        val safeName = group.name.replace("|", " ").trim()
        return listOf(
            "GRP1",
            group.groupId,
            safeName,
            group.memberIdsCsv,
            group.groupKeyB64
        ).joinToString("|")
    }

    fun decodeGroupPayload(raw: String): GroupEntity? {
        val trimmed = raw.trim()
        if (!trimmed.startsWith("GRP1|")) return null
        val parts = trimmed.split("|")
        if (parts.size < 4) return null
        
        val groupId = parts[1].trim()
        val name = parts[2].trim()
        val members = parts[3].trim()

        // The member list may be empty; only the id and the name are required.
        if (groupId.isBlank() || name.isBlank()) return null
        
        // If the key is missing or blank, a fresh group key is generated
        val groupKeyB64 = parts.getOrNull(4)?.takeIf { it.isNotBlank() } 
            ?: CryptoManager.encodeBase64(CryptoManager.newGroupKey())
        
        // The mesh id is computed from the group id rather than read from the payload.
        val meshIdHex = CryptoManager.toHex(CryptoManager.deriveMeshId8BytesFromString(groupId))

        return GroupEntity(
            groupId = groupId,
            name = name,
            meshGroupHex = meshIdHex,
            memberIdsCsv = members,
            groupKeyB64 = groupKeyB64
        )
    }

    /**
     * Uses error correction level M, a two-module quiet zone and UTF-8 so non-ASCII names encode.
     * The bitmap takes the matrix's own width and height.
     */
    fun renderPairingMatrixBitmap(payload: String, sizePx: Int = 512): Bitmap {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 2,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)

        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            // Pixels are stored row by row: with w = 512, module (3, 2) lands at index 2 * 512 + 3
            // = 1027, matching the stride passed to setPixels.
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }
}
