/*
 * Lists the app's tabs, each with the label text shown for it.
 */
package id.dalvefen.app.ui

enum class BanuaTab(val label: String) { CHAT("Obrolan"), EMERGENCY("Darurat"), COMPASS("Kompas"), SETTINGS("Kontak") }
