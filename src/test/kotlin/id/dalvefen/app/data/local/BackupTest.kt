/*
 * Tests LocalBackupManager against AppDatabase and IdentityPrefs under Robolectric: a full round
 * trip of every table, a media file and prefs into an emptied database, a media file of 80 MiB, an
 * archive whose entry path climbs out with "../", and the periodic BackupWorker writing its
 * automatic file. Content URIs are served from files in the cache folder through the shadow
 * content resolver.
 */
package id.dalvefen.app.data.local

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = AppDatabase.getInstance(context)
    private val prefs = IdentityPrefs(context)

    @Test
    fun backupRestoresRowsMediaAndPrefsIntoEmptiedDatabase() = runBlocking {
        // Three known bytes let the restored copy be checked by content, wherever restore puts it.
        val photo = File(context.filesDir, "foto.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The mesh id is stored in lowercase hex; the lookup below uses uppercase.
        val contact = ContactEntity("BOB234", "bob", "Bob", "pk", "0a0b0c0d0e0f1011", isLocked = true)
        val message = MessageEntity("m1", "BOB234", "BOB234", "Bob", "", "image", mediaLocalPath = photo.path, isIncoming = true)
        val story = StoryEntity("s1", "kamu", "Saya", "halo")
        val group = GroupEntity("G1", "Keluarga", "00ff", "BOB234")
        val mesh = MeshQueueEntity("ab", "AA==", 1, 3, 2)
        val outbox = OnlineOutboxEntity("m1", "m1", "BOB234", null, "chat_image", "c")
        db.contactDao().upsert(contact); db.messageDao().insertIgnore(message); db.storyDao().upsert(story)
        db.groupDao().upsert(group); db.meshQueueDao().insertIfNew(mesh); db.onlineOutboxDao().enqueue(outbox)
        val identity = prefs.getOrCreateIdentity()
        // A muted set is written before the backup so the restore can be seen bringing it back
        // after it is cleared.
        prefs.mutedChatIds = setOf("BOB234")
        // A picked document, as the system file picker hands it over
        val file = File(context.cacheDir, "backup.zip")
        val uri = Uri.parse("content://picker/backup.zip")
        // Both suppliers open the same file, so what createBackup writes is exactly what
        // restoreBackup reads.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }

        // getOrThrow turns a failed Result into a test failure; both calls must return 1 here.
        assertEquals(1, LocalBackupManager(context, db).createBackup(uri, prefs).getOrThrow())
        // Room does not allow clearAllTables on the main thread, which runBlocking uses under
        // Robolectric, so it is moved to Dispatchers.IO.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        prefs.mutedChatIds = emptySet()
        assertEquals(1, LocalBackupManager(context, db).restoreBackup(uri, prefs).getOrThrow())

        assertEquals(listOf(contact), db.contactDao().getAll())
        // The uppercase id finds the contact stored with the lowercase one.
        assertEquals(contact, db.contactDao().findByMeshId("0A0B0C0D0E0F1011"))
        val restored = db.messageDao().allForBackup().single()
        // The message must match in every field except mediaLocalPath, which restore may point at
        // a new file; the next line checks that file holds 1, 2, 3.
        assertEquals(message.copy(mediaLocalPath = restored.mediaLocalPath), restored)
        assertEquals(listOf<Byte>(1, 2, 3), File(restored.mediaLocalPath!!).readBytes().toList())
        assertEquals(listOf(story), db.storyDao().allForBackup())
        assertEquals(listOf(group), db.groupDao().getAll())
        assertEquals(listOf(mesh), db.meshQueueDao().allForBackup())
        assertEquals(listOf(outbox), db.onlineOutboxDao().allForBackup())
        assertEquals(setOf("BOB234"), prefs.mutedChatIds)
        // The identity read after restore must equal the one created before the backup.
        assertEquals(identity, prefs.getOrCreateIdentity())
    }

    @Test
    fun backupWithMoreMediaThanOneArchiveEntryHoldsIsRestored() = runBlocking {
        // 80 MiB of bytes 0 to 255 repeating, since toByte wraps each index.
        val video = File(context.filesDir, "besar.jpg").apply { writeBytes(ByteArray(80 * 1024 * 1024) { it.toByte() }) }
        db.messageDao().insertIgnore(MessageEntity("m2", "BOB234", "BOB234", "Bob", "", "image", mediaLocalPath = video.path))
        val file = File(context.cacheDir, "besar.zip")
        // writeBackup takes a plain output stream, so no output URI needs registering for this
        // test.
        file.outputStream().use { LocalBackupManager(context, db).writeBackup(it, prefs) }
        val uri = Uri.parse("content://picker/besar.zip")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        assertEquals(1, LocalBackupManager(context, db).restoreBackup(uri, prefs).getOrThrow())
        // The whole restored file must equal the original byte for byte.
        assertTrue(video.readBytes().contentEquals(File(db.messageDao().allForBackup().single().mediaLocalPath!!).readBytes()))
    }

    @Test
    fun archiveWithPathEscapeIsRejectedAndDatabaseKept() = runBlocking {
        // One group row is stored first so the test can see whether a rejected restore keeps the
        // database.
        db.groupDao().upsert(GroupEntity("G1", "Keluarga", "00ff", ""))
        val uri = Uri.parse("content://picker/evil.zip")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) {
            // The archive holds only an empty entry named "../manifest.json".
            ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry("../manifest.json")) } }
                .toByteArray().inputStream()
        }
        val result = LocalBackupManager(context, db).restoreBackup(uri, prefs)
        // The restore must fail with exactly this message, and the group row must still be there.
        assertEquals("Isi file backup tidak valid", result.exceptionOrNull()?.message)
        assertEquals(1, db.groupDao().getAll().size)
    }

    @Test
    fun scheduledWorkerWritesAutomaticBackup() {
        // The test WorkManager runs work on a synchronous executor; the periodic delay is still
        // pending until the driver marks it met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        BackupWorker.schedule(context)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(BackupWorker.WORK_NAME).get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(work.id)
        // The automatic backup always goes to this fixed file name inside localBackupDirectory.
        val backup = File(prefs.localBackupDirectory(context), "nexhop-auto-backup.zip")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds, idling the main looper each time, so the test
        // fails instead of hanging if the file never appears.
        while (!backup.isFile && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(backup.isFile)
    }
}
