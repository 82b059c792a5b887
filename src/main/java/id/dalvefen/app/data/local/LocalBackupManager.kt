package id.dalvefen.app.data.local

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.room.withTransaction
import com.google.gson.Gson
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalBackupManager(private val context: Context, private val db: AppDatabase) {
    /**
     * The same Gson instance writes and reads the manifest, so BackupManifest's property names
     * define the archive's JSON layout.
     */
    private val gson = Gson()

    companion object {
        // Limits enforced while reading a backup archive.
        private const val MAX_ENTRY_BYTES = 100 * 1024 * 1024
        // The total counts the manifest's base64 text lengths plus the sizes of the media/ zip
        // entries; for example, two 1000-character strings and one 3000-byte entry sum to 5000.
        private const val MAX_TOTAL_MEDIA_BYTES = 512L * 1024 * 1024
    }

    suspend fun createBackup(output: Uri, prefs: IdentityPrefs): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            // Mode "wt" truncates the target so a shorter archive leaves no old trailing bytes; a
            // null stream becomes a failed Result.
            context.contentResolver.openOutputStream(output, "wt")?.use { writeBackup(it, prefs) }
                ?: error("Tidak dapat membuka lokasi backup")
        }
    }

    /**
     * Returns the number of backed-up messages, not the number of media files; closing the zip
     * also closes output.
     */
    internal suspend fun writeBackup(output: OutputStream, prefs: IdentityPrefs): Int {
        // An insertion-ordered map keyed by entry name, so a file shared by several rows is stored
        // once and entries follow first reference order.
        val media = linkedMapOf<String, ByteArray>()
        val messages = db.messageDao().allForBackup().map { message ->
            val file = message.mediaLocalPath?.let(::File)?.takeIf(File::isFile)
            message.copy(mediaLocalPath = file?.let {
                val name = "media/${it.name}"
                if (!media.containsKey(name)) media[name] = it.readBytes()
                name
            })
        }
        val stories = db.storyDao().allForBackup().map { story ->
            val file = story.mediaLocalPath?.let(::File)?.takeIf(File::isFile)
            story.copy(mediaLocalPath = file?.let {
                val name = "media/${it.name}"
                if (!media.containsKey(name)) media[name] = it.readBytes()
                name
            })
        }
        val identity = prefs.getOrCreateIdentity()
        val manifest = BackupManifest(
            createdAt = System.currentTimeMillis(),
            identity = identity,
            identityPrivateKeyB64 = CryptoManager.encodeBase64(identity.privateKeyB64.toByteArray()),
            authToken = prefs.authToken,
            contacts = db.contactDao().getAll(),
            groups = db.groupDao().getAll(),
            messages = messages,
            stories = stories,
            meshQueue = db.meshQueueDao().allForBackup(),
            outbox = db.onlineOutboxDao().allForBackup(),
            prefs = prefs.exportBackupPrefs()
        )
        // Avoids wrapping a stream that is already buffered.
        val sink = when (output) { is BufferedOutputStream -> output; else -> BufferedOutputStream(output) }
        ZipOutputStream(sink).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(gson.toJson(manifest).toByteArray())
            zip.closeEntry()
            // Media entries follow the manifest, in the map's insertion order.
            media.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
        return messages.size
    }

    suspend fun restoreBackup(input: Uri, prefs: IdentityPrefs): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            // Only manifest.json and media/ entries are kept; every other entry is still read so
            // the size limit applies to it.
            val entries = linkedMapOf<String, ByteArray>()
            val source = context.contentResolver.openInputStream(input)
                ?: error("File backup tidak dapat dibuka")
            val bufferedSource = when (source) { is BufferedInputStream -> source; else -> BufferedInputStream(source) }
            ZipInputStream(bufferedSource).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // One directory, absolute name or ".." name fails the whole restore before any
                    // file or table is touched.
                    require(!entry.isDirectory &&
                        !entry.name.startsWith("/") &&
                        !entry.name.contains("..")) { "Isi file backup tidak valid" }
                    // Reading drains the current entry so nextEntry can advance past it.
                    val bytes = readEntry(zip)
                    if (entry.name == "manifest.json" || entry.name.startsWith("media/")) entries[entry.name] = bytes
                }
            }
            val manifestBytes = entries["manifest.json"] ?: error("Manifest backup tidak ditemukan")
            val manifest = gson.fromJson(String(manifestBytes), BackupManifest::class.java)
                ?: error("Format backup tidak dikenali")
            // Only format version 1 is accepted.
            require(manifest.formatVersion == 1) { "Versi backup belum didukung" }
            var declaredMediaBytes = 0L
            manifest.media.values.forEach { encoded ->
                declaredMediaBytes += encoded.length.toLong()
            }
            entries.forEach { (name, bytes) -> if (name.startsWith("media/")) declaredMediaBytes += bytes.size }
            // Checked before any media file is written or the database is cleared.
            require(declaredMediaBytes <= MAX_TOTAL_MEDIA_BYTES) { "Lampiran backup melebihi batas yang didukung" }
            val mediaRoot = File(context.filesDir, "restored_media").apply { mkdirs() }
            // Media comes as its own zip entries; older backups also carry it base64 in the manifest.
            val media = manifest.media.mapValues { Base64.decode(it.value, Base64.NO_WRAP) } + entries.filterKeys { it.startsWith("media/") }
            // Files are named by the last path segment only, giving a map from archive name to
            // absolute path on disk.
            val mediaPath = media.mapValues { (name, bytes) ->
                File(mediaRoot, name.substringAfterLast('/')).apply { writeBytes(bytes) }.absolutePath
            }
            val messages = manifest.messages.map {
                // A path with no matching media becomes null, and messages already read are marked
                // as having sent their read receipt.
                it.copy(mediaLocalPath = it.mediaLocalPath?.let(mediaPath::get),
                    readReceiptSent = it.readReceiptSent || it.isRead)
            }
            val stories = manifest.stories.map {
                it.copy(mediaLocalPath = it.mediaLocalPath?.let(mediaPath::get))
            }
            // Clearing and inserting commit together, so a failing insert rolls the tables back;
            // media files written above stay on disk.
            db.withTransaction {
                db.clearAllTables()
                db.contactDao().replaceAll(manifest.contacts)
                db.groupDao().replaceAll(manifest.groups)
                db.messageDao().replaceAll(messages)
                db.storyDao().replaceAll(stories)
                db.meshQueueDao().replaceAll(manifest.meshQueue)
                db.onlineOutboxDao().replaceAll(manifest.outbox)
            }
            // A blank field falls back to the key stored in identity.
            val identityPrivateKey = if (manifest.identityPrivateKeyB64.isNotBlank())
                String(CryptoManager.decodeBase64(manifest.identityPrivateKeyB64))
            else manifest.identity.privateKeyB64
            // Identity and prefs are restored only after the database commit succeeds.
            prefs.restoreIdentity(manifest.identity.copy(privateKeyB64 = identityPrivateKey), manifest.authToken)
            prefs.importBackupPrefs(manifest.prefs)
            messages.size
        }
    }

    /**
     * Reads the current entry until read returns -1; with 104857000 bytes buffered, a further
     * 8192-byte read passes the 104857600 limit and fails.
     */
    private fun readEntry(zip: ZipInputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = zip.read(buffer)
            if (read < 0) break
            require(out.size().toLong() + read <= MAX_ENTRY_BYTES) { "Bagian backup terlalu besar" }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    suspend fun createAutomaticBackup(prefs: IdentityPrefs): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val directory = prefs.localBackupDirectory(context)
            val target = File(directory, "nexhop-auto-backup.zip")
            val temporary = File(directory, "nexhop-auto-backup.zip.tmp")
            // Writing to a temporary file keeps the previous backup intact if writing fails.
            temporary.outputStream().use { writeBackup(it, prefs) }
            // The old backup is removed first; copying is the fallback when the rename fails.
            if (target.exists() && !target.delete()) error("Backup lama tidak dapat diganti")
            // Returns the target file whether the rename or the copy path was taken.
            if (temporary.renameTo(target)) target else temporary.copyTo(target, overwrite = true).also { temporary.delete() }
        }
    }

    /**
     * writeBackup never fills media, so that field is only read on restore; identityPrivateKeyB64
     * defaults to empty, which restore treats as absent.
     */
    private data class BackupManifest(
        val formatVersion: Int = 1,
        val createdAt: Long,
        val identity: LocalIdentity,
        val contacts: List<ContactEntity>,
        val groups: List<GroupEntity>,
        val messages: List<MessageEntity>,
        val stories: List<StoryEntity>,
        val meshQueue: List<MeshQueueEntity>,
        val outbox: List<OnlineOutboxEntity>,
        val prefs: Map<String, Any>,
        val media: Map<String, String> = emptyMap(),
        val identityPrivateKeyB64: String = "",
        val authToken: String? = null
    )
}
