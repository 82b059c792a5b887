/*
 * Two values telling whether the internet or the relay was down.
 */
package id.dalvefen.app.ui

enum class MeshEscalationReason { INTERNET_DOWN, RELAY_DOWN }
