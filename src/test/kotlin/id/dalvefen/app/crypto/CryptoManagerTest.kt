/*
 * Tests with Robolectric that two generated identities derive the same 16-byte key, each from its
 * own private key and the other's public key, that data sealed with AES-128-GCM under one side's
 * key opens under the other's, and that changing one bit makes decryption fail.
 */
package id.dalvefen.app.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CryptoManagerTest {
    @Test
    fun twoIdentitiesShareAPairwiseKeyAndTamperingFails() {
        val alice = CryptoManager.generateIdentity()
        val bob = CryptoManager.generateIdentity()
        val aliceKey = CryptoManager.derivePeerAes128Key(alice.privateKeyB64, bob.publicKeyB64)
        val bobKey = CryptoManager.derivePeerAes128Key(bob.privateKeyB64, alice.publicKeyB64)
        assertArrayEquals(aliceKey, bobKey)
        assertEquals(16, aliceKey.size)

        val sealed = CryptoManager.encryptAes128Gcm("halo".toByteArray(), aliceKey)
        assertEquals("halo", String(CryptoManager.decryptAes128Gcm(sealed, bobKey)))

        // XOR with 1 flips the lowest bit of the last byte; the GCM authentication check must then
        // reject the whole input.
        sealed[sealed.size - 1] = (sealed[sealed.size - 1].toInt() xor 1).toByte()
        assertTrue(runCatching { CryptoManager.decryptAes128Gcm(sealed, bobKey) }.isFailure)
    }
}
