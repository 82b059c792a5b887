/*
 * Posts the app's incoming-message, ping, neutral-sync and background-location notifications, and
 * plays the local ping alert. Construction registers five notification channels, and each posting
 * method registers them again before posting, so a notification never names a missing channel.
 * showIncomingMessage turns the ping, urgent and mesh flags into one channel, title and text, and
 * posts with a tap intent back to MainActivity that carries the chat id. Pings skip the
 * notification's own sound and vibration; playPingAlert plays a sound (asset file, then raw
 * resource, then generated tones) plus a vibration pattern, and pingPlayer holds the one live
 * MediaPlayer.
 */
package id.dalvefen.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Notifikasi pesan masuk untuk mode Online maupun Offline Mesh.
 * Sumber chat ditampilkan melalui indikator eksplisit pada judul notifikasi.
 */
class IncomingMessageNotifier(private val context: Context) {
    /**
     * System notification service, fetched once at construction and used for every channel
     * registration and post.
     */
    private val nm =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Channels must exist before the first post, so they are registered as soon as the
        // notifier is built.
        ensureChannels()
    }

    /**
     * Registers all channels on every call. Re-creating a channel with an existing id does not
     * reset the sound or vibration the user or an earlier call already fixed for it, so changing
     * those settings here only affects new installs or a new channel id.
     */
    private fun ensureChannels() {
        val chatChannel =
            NotificationChannel(
                CHANNEL_CHAT,
                "Pesan Masuk NexHop Chat",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Notifikasi pesan masuk (Online maupun Offline Mesh)"
                enableVibration(true)
                // Suara notifikasi standar perangkat
            }

        val emergencyChannel =
            NotificationChannel(
                CHANNEL_EMERGENCY,
                "Peringatan Darurat Mesh",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Peringatan darurat prioritas tinggi"
                enableVibration(true)
            }

        val pingChannel =
            NotificationChannel(
                CHANNEL_PING,
                "Ping!! NexHop Chat",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Ping!! instan ala BBM (suara & getaran khusus)"
                // With no channel sound, the system stays silent and the manually played ping
                // sound is not doubled.
                setSound(null, null) // Suara diputar manual lewat playPingAlert()
                enableVibration(false)
            }

        val bgLocationChannel =
            NotificationChannel(
                CHANNEL_LOCATION,
                "Lokasi Latar Belakang NexHop Chat",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Pengingat mengaktifkan lokasi latar belakang untuk fitur darurat"
            }

        val neutralSyncChannel =
            NotificationChannel(
                CHANNEL_SYNC,
                "Pembaruan sinkronisasi",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                // This channel posts only generic text, with no sound and no vibration.
                description = "Notifikasi netral untuk chat yang dikunci"
                setSound(null, null)
                enableVibration(false)
            }

        nm.createNotificationChannel(chatChannel)
        nm.createNotificationChannel(emergencyChannel)
        nm.createNotificationChannel(pingChannel)
        nm.createNotificationChannel(bgLocationChannel)
        nm.createNotificationChannel(neutralSyncChannel)
    }

    private fun hasNotificationPermission(): Boolean {
        // Before Android 13 posting needs no runtime permission, so the check passes there without
        // asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A ping takes precedence over urgency in every branch below except the small icon. Example:
     * isPing and isUrgent both true gives CHANNEL_PING, the title "Ping!! dari <sender>" and the
     * generic ping text, but still the alert icon.
     */
    fun showIncomingMessage(
        chatId: String,
        senderName: String,
        body: String,
        viaMesh: Boolean,
        isUrgent: Boolean = false,
        isPing: Boolean = false,
    ) {
        // Pastikan channel sudah dibuat sebelum notify diterbitkan agar suara/getar sesuai channel.
        ensureChannels()

        // Ping!! diputar langsung saat ping diterima (sebelum cek izin notifikasi):
        // suara & getaran tetap terdengar walau banner notifikasi belum diizinkan.
        if (isPing) playPingAlert()

        // When permission is missing the method returns silently after any ping alert; it posts
        // nothing and reports nothing.
        if (!hasNotificationPermission()) return

        val openIntent =
            Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and delivers the chat
                // id to it instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_CHAT_ID, chatId)
            }

        // Masking to 15 bits keeps the id in 5000..37767 and never negative. Example: a hash of 97
        // gives 5097; a hash of -1 gives 5000 + 32767 = 37767. Chats whose hashes share the low 15
        // bits replace each other's notification.
        val notifId = 5000 + (chatId.hashCode() and 0x7FFF)
        // Using notifId as the request code gives each chat its own PendingIntent; UPDATE_CURRENT
        // refreshes its chat-id extra, and an explicit mutability flag is required from Android 12
        // on.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notifId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val channelId =
            when {
                isPing -> CHANNEL_PING
                isUrgent -> CHANNEL_EMERGENCY
                else -> CHANNEL_CHAT
            }

        val sourceLabel = if (viaMesh) "Mesh Offline" else "Online"
        val title =
            when {
                isPing -> "Ping!! dari $senderName"
                isUrgent -> "DARURAT ($sourceLabel) • $senderName"
                else -> "$senderName ($sourceLabel)"
            }

        // Ping notifications replace the message body with a fixed line naming the source.
        val displayText = if (isPing) "Anda menerima Ping!! • $sourceLabel" else body

        val builder = NotificationCompat
            .Builder(context, channelId)
            .setSmallIcon(
                if (isUrgent) android.R.drawable.ic_dialog_alert else android.R.drawable.stat_notify_chat,
            ).setContentTitle(title)
            .setContentText(displayText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(displayText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        if (isPing) {
            // Suara & getaran ping sudah diputar di atas via playPingAlert(); jangan tambah
            // suara/getar notifikasi agar tidak terdengar double.
            builder.setDefaults(0)
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }

        // runCatching drops any failure to post, so callers never see an exception from here.
        runCatching { nm.notify(notifId, builder.build()) }
    }

    fun showNeutralSyncNotification() {
        // Unlike the other methods, the permission check runs before channel registration, so
        // without permission channels are not re-registered here.
        if (!hasNotificationPermission()) return
        ensureChannels()

        val openIntent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        val pendingIntent = PendingIntent.getActivity(
            context,
            9002,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat
            .Builder(context, CHANNEL_SYNC)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Pembaruan sinkronisasi")
            .setContentText("Data lokal telah diperbarui.")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // A fixed id means repeated sync notices replace one another rather than piling up.
        runCatching { nm.notify(NEUTRAL_SYNC_NOTIF_ID, notif) }
    }

    fun showBackgroundLocationReminder(): Boolean {
        // Returns false on Android versions below 10, where background location is not a separate
        // permission to remind about.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        if (!hasNotificationPermission()) return false
        ensureChannels()

        val openIntent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        val pendingIntent = PendingIntent.getActivity(
            context,
            9001,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notif = NotificationCompat
            .Builder(context, CHANNEL_LOCATION)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Aktifkan Lokasi Latar Belakang")
            .setContentText("Agar sinyal darurat otomatis tetap mengirim titik GPS terakhir saat baterai kritis (10%).")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Aktifkan izin lokasi 'Sepanjang waktu' agar sinyal darurat otomatis tetap mengirim titik GPS terakhir saat baterai kritis (10%) di latar belakang."))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // The result is true only when notify returned without throwing; a missing permission or a
        // failed post both give false.
        return runCatching {
            nm.notify(BG_LOCATION_NOTIF_ID, notif)
            true
        }.getOrDefault(false)
    }

    /**
     * Putar suara "Ping!!" khas dan getaran kuat ala BBM secara lokal.
     */
    fun playPingAlert() {
        playPingSound()
        vibratePing()
    }

    /**
     * Volatile because the completion and error listeners may read and clear it outside the
     * synchronized method.
     */
    @Volatile
    private var pingPlayer: MediaPlayer? = null

    /**
     * Synchronized so two pings arriving together cannot both replace pingPlayer and leak a
     * player.
     */
    @Synchronized
    private fun playPingSound() {
        // Suara ping hanya bunyi bila profil dering. Di mode senyap (silent) / getar (vibrate)
        // jangan bikin nada ping — cukup andalkan getaran saja.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // When the audio service is unavailable the check is skipped and the sound still plays.
        if (am != null && am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return

        runCatching {
            // Hentikan ping sebelumnya bila masih main, agar tidak tumpang-tindih.
            pingPlayer?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            pingPlayer = null

            val attrs =
                AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

            // Prioritas: asset ping.* bila tersedia,
            // fallback ke R.raw.ping bawaan, lalu fallback terakhir ke tone sintetis.
            val player = createPingPlayerFromAssets(attrs)
                ?: MediaPlayer.create(context, R.raw.ping)?.also { it.setAudioAttributes(attrs) }

            if (player == null) {
                playPingTone()
            } else {
                player.setOnCompletionListener {
                    // The identity check keeps a finished older player from clearing the field
                    // after a newer ping has already replaced it.
                    if (pingPlayer === it) pingPlayer = null
                    runCatching { it.release() }
                }
                player.setOnErrorListener { mp, _, _ ->
                    if (pingPlayer === mp) pingPlayer = null
                    runCatching { mp.release() }
                    // Returning true marks the error as handled, so the completion listener is not
                    // also invoked.
                    true
                }
                player.start()
                // Any exception in this block, including from start, falls through to the
                // synthetic tone below.
                pingPlayer = player
            }
        }.onFailure { playPingTone() }
    }

    private fun createPingPlayerFromAssets(attrs: AudioAttributes): MediaPlayer? {
        PING_ASSET_CANDIDATES.forEach { fileName ->
            val fd = runCatching { context.assets.openFd(fileName) }.getOrNull() ?: return@forEach
            val player =
                runCatching {
                    MediaPlayer().apply {
                        setAudioAttributes(attrs)
                        setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                        prepare()
                    }
                }.getOrNull()
            // The descriptor is closed whether or not preparation worked; a prepared player no
            // longer depends on it.
            runCatching { fd.close() }
            if (player != null) return player
        }
        return null
    }

    /** Fallback sintetis: dua nada berurutan bila pemutar suara ping tidak tersedia. */
    private fun playPingTone() {
        // Runs on its own daemon thread because the sleeps block, and a daemon thread never keeps
        // the process alive.
        Thread {
            // Volume 95 is on ToneGenerator's 0 to 100 scale; if the generator cannot be created,
            // no sound plays at all.
            val tg = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 95) }.getOrNull() ?: return@Thread
            runCatching {
                tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
                // Each 340 ms sleep outlasts the 300 ms tone, so the second beep starts only after
                // the first ends, about 680 ms in total before release.
                Thread.sleep(340)
                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
                Thread.sleep(340)
            }
            runCatching { tg.release() }
        }.apply { isDaemon = true }.start()
    }

    /** Getaran Ping!! — pola: getar (300ms) + getar (300ms) + getar panjang (450ms). */
    private fun vibratePing() {
        val vibrator: Vibrator? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        // Devices without a vibrator get sound only.
        if (vibrator == null || !vibrator.hasVibrator()) return
        // pause, getar, pause, getar, pause, getar-panjang
        val pattern = longArrayOf(0, 300, 120, 300, 120, 450)
        runCatching {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }

    /**
     * Channel ids are public constants so other code can refer to the same channels; EXTRA_CHAT_ID
     * is the key under which the chat id goes on the tap intent.
     */
    companion object {
        const val CHANNEL_CHAT = "dalvefen_incoming_chat"
        const val CHANNEL_EMERGENCY = "dalvefen_emergency_alert"
        const val CHANNEL_PING = "dalvefen_ping_v1"
        const val CHANNEL_LOCATION = "dalvefen_bg_location"
        const val CHANNEL_SYNC = "dalvefen_neutral_sync"
        const val EXTRA_CHAT_ID = "extra_chat_id"
        private const val NEUTRAL_SYNC_NOTIF_ID = 9002
        private const val BG_LOCATION_NOTIF_ID = 9001
        // Kandidat asset suara ping, dicoba berurutan.
        private val PING_ASSET_CANDIDATES = listOf("ping.mp3", "ping.ogg", "ping.m4a", "ping.wav")
    }
}
