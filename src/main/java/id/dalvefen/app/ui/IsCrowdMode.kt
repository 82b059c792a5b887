/*
 * Gives true when offline and false when the relay is reachable; otherwise gives true only when
 * there are peers.
 */
package id.dalvefen.app.ui

/** Mode darurat (Mesh ON). */
internal fun isCrowdMode(online: Boolean, relayReachable: Boolean, hasPeers: Boolean): Boolean {
    if (!online) return true
    if (relayReachable) return false
    return online && hasPeers
}
