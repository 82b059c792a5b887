/*
 * Starts the app the way tapping its icon would, with Robolectric as the host: DalveFenApp as the
 * application and MainActivity on top. Not a test, and not run with the tests (surefire only picks
 * *Test classes); the README gives the command. The host's part and no more: a validated Wi-Fi
 * network, the relay URL setting pointed at the stand-in, a kept data folder when asked, and a PNG
 * of the screen at the end.
 *
 *   -Drelay.url=http://127.0.0.1:8080   the relay stand-in
 *   -Dapp.data=DIR                       keep the app's data (prefs, database, files, keystore) in DIR
 *   -Dapp.seconds=8                      how long the app runs before the screenshot
 *   -Dapp.screenshot=target/app-start.png
 */
package id.dalvefen.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStart {
    @Test
    fun start() {
        val kept = System.getProperty("app.data")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        // The folder Robolectric gives the app as its data directory (ApplicationInfo.dataDir).
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("id.dalvefen.app-dataDir").toFile()
        if (kept != null) {
            kept.mkdirs()
            kept.resolve("app").takeIf { it.isDirectory }?.copyRecursively(dataDir, overwrite = true)
            System.setProperty("dalvefen.keystore.file", kept.resolve("keystore.properties").path)
        }

        val app = RuntimeEnvironment.getApplication() as DalveFenApp
        check(app.dataDir.canonicalFile == dataDir.canonicalFile) { "data dir ${app.dataDir} != $dataDir" }
        app.joinValidatedWifi()
        System.getProperty("relay.url")?.takeIf { it.isNotBlank() }?.let { app.identityPrefs.relayBaseUrl = it }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val until = System.currentTimeMillis() + (System.getProperty("app.seconds") ?: "8").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("app.screenshot") ?: "target/app-start.png").absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("App started as ${app.identityPrefs.getOrCreateIdentity().userId}, online: ${app.connectivityObserver.isOnline.value}; screenshot: $png")

        if (kept != null) {
            app.db.close()
            kept.resolve("app").deleteRecursively()
            dataDir.listFiles()!!.filter { it.name != "cache" }.forEach { it.copyRecursively(kept.resolve("app/${it.name}"), overwrite = true) }
        }
    }
}
