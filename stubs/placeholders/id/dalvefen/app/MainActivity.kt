/*
 * Build-order placeholder, not part of the app: stands for src/main/java/id/dalvefen/app/MainActivity.kt
 * (which IncomingMessageNotifier's tap intents name) until that file joins the build with the
 * screens; delete this file then.
 */
package id.dalvefen.app

import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity()
