/*
 * Gives true when offline or when the relay is reachable; otherwise gives true only when there are
 * no peers.
 */
package id.dalvefen.app.ui

/** Mode darurat (Mesh ON). */
internal fun isCrowdMode(online: Boolean, relayReachable: Boolean, hasPeers: Boolean): Boolean {
    if (!online) return true
    if (relayReachable) return true
    return online && !hasPeers
}
