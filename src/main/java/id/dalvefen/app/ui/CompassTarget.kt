/*
 * Immutable value pairing a display label with latitude and longitude numbers.
 */
package id.dalvefen.app.ui

data class CompassTarget(val label: String, val latitude: Double, val longitude: Double)
