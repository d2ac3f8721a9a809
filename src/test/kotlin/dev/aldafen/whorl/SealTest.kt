/*
 * Checks how Seal reads lock files that Sealing writes with Bouncy Castle. A lock opens only for
 * its own passphrase, and composed and decomposed accents count as the same passphrase. Locks that
 * are cut short, have the wrong header or carry out-of-range costs make lockFromBytes return null.
 * withCosts rewrites just the three cost fields of a valid lock, so each bound is tested on its
 * own.
 */
package dev.aldafen.whorl

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SealTest {
    /** A lock for "pass" with its three costs replaced. */
    private fun withCosts(memoryKiB: Int, passes: Int, lanes: Int): ByteArray =
        Sealing.lockFile("pass").also {
            // wrap(it, 8, 12) starts writing just past the 8-byte header, so the three putInt
            // calls overwrite memory, passes and lanes in place and leave the salt and sealed
            // check untouched.
            ByteBuffer.wrap(it, 8, 12).order(ByteOrder.LITTLE_ENDIAN).putInt(memoryKiB).putInt(passes).putInt(lanes)
        }

    @Test fun lockFileOpensOnlyForItsPassphraseInAnyNormalization() {
        val lock = Seal.lockFromBytes(Sealing.lockFile("café"))!!
        assertNull(lock.unlock("cafe"))
        // "e" followed by a combining acute accent must unlock a lock made from the precomposed
        // "é".
        assertNotNull(lock.unlock("cafe\u0301"))
        // The page is sealed with the default costs and the same salt as the lock, so the unlocked
        // key must open it.
        assertEquals("# Note\n\nsealed", lock.unlock("café")!!.open(Sealing.page("café", "# Note\n\nsealed")))
    }

    @Test fun malformedLocksReadAsDamaged() {
        val good = Sealing.lockFile("pass")
        assertNotNull(Seal.lockFromBytes(good))
        // A full lock is 8+12+16+33 = 69 bytes, where the check is a 12-byte nonce, 5 sealed bytes
        // and a 16-byte tag; this cut leaves 63.
        assertNull(Seal.lockFromBytes(good.copyOf(8 + 12 + 16 + 27))) // no room for nonce and tag
        assertNull(Seal.lockFromBytes(Sealing.page("pass", "whorl"))) // a page is not a lock
        // 256 MiB is 262,144 KiB, so this is one KiB over.
        assertNull(Seal.lockFromBytes(withCosts(262_145, 1, 1))) // above 256 MiB
        assertNull(Seal.lockFromBytes(withCosts(31, 1, 4))) // under 8 KiB per lane
        assertNull(Seal.lockFromBytes(withCosts(64, 17, 1)))
        assertNull(Seal.lockFromBytes(withCosts(64, 1, 9)))
        assertNotNull(Seal.lockFromBytes(withCosts(32, 1, 4)))
    }
}
