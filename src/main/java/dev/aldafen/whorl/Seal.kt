/*
 * Derives a 256-bit key from a passphrase with Argon2id and uses it to seal and open vault pages
 * with ChaCha20-Poly1305. lockFromBytes parses a lock file into a Lock holding cost parameters,
 * salt and a sealed check. Lock.unlock derives a Key and keeps it only if that check opens to the
 * expected constant. The Key then seals and opens page text until wipe zeroes its bytes. Every
 * sealed blob is laid out as header, 12-byte nonce, then ciphertext with a 16-byte tag. The header
 * is also bound as associated data, so a page and a lock check cannot stand in for each other.
 */
package dev.aldafen.whorl

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom
import java.text.Normalizer
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Whorl's on-disk encryption.
 *
 * A passphrase never touches a key directly; Argon2id stretches it into a
 * 256-bit key (`Key`). Pages seal with ChaCha20-Poly1305, and a fixed check
 * sealed into `.whorl-lock` is what tells a wrong passphrase from a right one.
 */
object Seal {

    /** The unlock file at the vault root. */
    const val LOCK_FILE = ".whorl-lock"

    // The cost parameters are part of the format, so changing them changes
    // the bytes.
    private const val KEY_BYTES = 32
    private const val SALT = 16 // Argon2id salt
    private const val NONCE = 12 // ChaCha20-Poly1305 nonce
    private const val TAG = 16 // Poly1305 tag

    // Fixed magic. This is not a secret; it marks the page format, and
    // authentication is Poly1305's job. The trailing byte is the format
    // version; the byte before it names the primitive that wrote the page
    // (0x01 = ChaCha20-Poly1305), so a page with any other id is refused.
    private val PAGE_HEADER = byteArrayOf('W'.code.toByte(), 'H'.code.toByte(), 'O'.code.toByte(), 'R'.code.toByte(), 'L'.code.toByte(), 0, 0x01, 0x01)

    // The lock file's own magic — a family marker plus the format version — so
    // a lock file is told apart from pages and from other versions.
    private val LOCK_HEADER = byteArrayOf('W'.code.toByte(), 'H'.code.toByte(), 'O'.code.toByte(), 'R'.code.toByte(), 'L'.code.toByte(), 0, 0x02, 0x01)

    /**
     * The plaintext sealed inside the lock file; unlock accepts a key only when the opened check
     * equals these exact bytes.
     */
    private val CHECK = "whorl".toByteArray(Charsets.UTF_8)
    /**
     * One shared generator supplies every nonce that sealBytes writes.
     */
    private val random = SecureRandom()

    /** Whether `bytes` bear the page magic — how a file is told from a plain one when adopting. */
    fun isSealedPage(bytes: ByteArray): Boolean = bytes.startsWith(PAGE_HEADER)

    /** A key derived from a passphrase — able to seal and open pages until wiped. */
    class Key internal constructor(internal val bytes: ByteArray) {
        // Read and written only under this Key's monitor, so a seal running alongside wipe either
        // finishes first or sees the flag and throws.
        private var wiped = false

        /** Seal a page. */
        @Synchronized
        fun seal(text: String): ByteArray {
            // After wipe, seal throws IllegalStateException while open quietly returns null, so
            // callers must handle both outcomes.
            check(!wiped) { "The vault is locked" }
            // The nonce is generated fresh inside sealBytes for every call, so
            // saving a page twice under the same key cannot reuse one.
            return sealBytes(bytes, PAGE_HEADER, text.toByteArray(Charsets.UTF_8))
        }

        /** Open a page; null if it is not sealed under this key or was altered. */
        @Synchronized
        fun open(bytes: ByteArray): String? {
            if (wiped) return null
            // Here this.bytes is the key and bytes is the blob. A wrong header, a short body, a
            // failed tag or invalid UTF-8 all collapse to the same null.
            return openBytes(this.bytes, PAGE_HEADER, bytes)?.let { decodeUtf8(it) }
        }

        /**
         * Wipe this key's bytes; afterwards it can no longer seal or open pages.
         */
        fun wipe() {
            synchronized(this) {
                wiped = true
                bytes.fill(0)
            }
        }
    }

    /** The lock file's stretching parameters and wrapped check — no secrets. */
    class Lock internal constructor(
        private val memoryKiB: Int,
        private val passes: Int,
        private val lanes: Int,
        private val salt: ByteArray,
        private val check: ByteArray,
    ) {
        /** Verify a passphrase, returning its key, or null if it does not match. */
        fun unlock(passphrase: String): Key? {
            // derive returns null when Argon2 rejects the parameters, so a bad lock fails just
            // like a wrong passphrase.
            val key = derive(passphrase, salt, memoryKiB, passes, lanes) ?: return null
            // Opening under LOCK_HEADER means a page blob fails here, because its header differs
            // in the seventh byte and is part of the authenticated data.
            val opened = openBytes(key.bytes, LOCK_HEADER, check)
            return if (opened != null && opened.contentEquals(CHECK)) {
                key
            } else {
                // A key that fails the check is zeroed before being dropped.
                key.wipe()
                null
            }
        }

        /**
         * Arrays are compared with contentEquals, because == on ByteArray compares identity.
         */
        internal fun sameAs(other: Lock?): Boolean =
            other != null && memoryKiB == other.memoryKiB && passes == other.passes &&
                lanes == other.lanes && salt.contentEquals(other.salt) &&
                check.contentEquals(other.check)
    }

    // MARK: - Format

    // A malformed lock — an OOM-scale cost, a truncated body, a rejected salt —
    // reads as absent, like a file that is not one, rather than crashing where
    // the file is read.
    fun lockFromBytes(bytes: ByteArray): Lock? {
        if (!bytes.startsWith(LOCK_HEADER)) return null
        // body is everything after the eight header bytes.
        val body = bytes.copyOfRange(LOCK_HEADER.size, bytes.size)
        // The 28 bytes are three 4-byte costs followed by the 16-byte salt; the sealed check
        // follows.
        if (body.size < 28) return null
        // memoryKiB bounded to 256 MiB and the rest near zero: a lock declaring
        // an OOM-scale cost must read as malformed here, not allocate while
        // being checked.
        val costs = intArrayOf(u32(body, 0), u32(body, 4), u32(body, 8))
        val salt = body.copyOfRange(12, 28)
        val check = body.copyOfRange(28, body.size)
        // The memory bound must be at least eight KiB per lane. With lanes = 4, memoryKiB must be
        // 32 or more, so 31 is refused. The check needs at least 28 bytes for a nonce and a tag.
        if (costs[0] <= 0 || costs[0] > 262_144 || costs[1] <= 0 || costs[1] > 16 ||
            costs[2] <= 0 || costs[2] > 8 || costs[0] < costs[2] * 8 ||
            check.size < NONCE + TAG
        ) return null
        // Building the parameters here lets the Argon2 builder reject anything the bounds above
        // allow. Any throwable becomes null.
        try {
            argon2Parameters(costs, salt)
        } catch (e: Throwable) {
            return null
        }
        return Lock(costs[0], costs[1], costs[2], salt, check)
    }

    // Little-endian 32-bit read.
    private fun u32(bs: ByteArray, i: Int): Int =
        (bs[i].toInt() and 0xff) or
            ((bs[i + 1].toInt() and 0xff) shl 8) or
            ((bs[i + 2].toInt() and 0xff) shl 16) or
            ((bs[i + 3].toInt() and 0xff) shl 24)

    // MARK: - Derivation

    private fun derive(
        passphrase: String,
        salt: ByteArray,
        memoryKiB: Int,
        passes: Int,
        lanes: Int,
    ): Key? {
        // NFC so the same passphrase derives the same key whatever
        // normalization it arrived in.
        val wrapped = Normalizer.normalize(passphrase, Normalizer.Form.NFC)
        // These bytes are zeroed in finally on both success and failure; the String itself cannot
        // be wiped.
        val passBytes = wrapped.toByteArray(Charsets.UTF_8)
        val out = ByteArray(KEY_BYTES)
        return try {
            val generator = Argon2BytesGenerator()
            generator.init(argon2Parameters(intArrayOf(memoryKiB, passes, lanes), salt))
            generator.generateBytes(passBytes, out)
            Key(out)
        } catch (e: Exception) {
            // A Key is created only after generateBytes succeeds; on any exception the partial
            // output is zeroed.
            out.fill(0)
            null
        } finally {
            passBytes.fill(0)
        }
    }

    private fun argon2Parameters(cost: IntArray, salt: ByteArray): Argon2Parameters =
        Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withParallelism(cost[2])
            .withMemoryAsKB(cost[0])
            .withIterations(cost[1])
            .build()

    // MARK: - ChaCha20-Poly1305

    private fun sealBytes(key: ByteArray, header: ByteArray, plain: ByteArray): ByteArray {
        // A new random 12-byte nonce is drawn for every call.
        val nonce = ByteArray(NONCE).also(random::nextBytes)
        val aead = ChaCha20Poly1305()
        // The tag length is given in bits (16 × 8 = 128). The header is authenticated as
        // associated data but is not encrypted.
        aead.init(true, AEADParameters(KeyParameter(key), TAG * 8, nonce, header))
        val out = ByteArray(aead.getOutputSize(plain.size))
        var n = aead.processBytes(plain, 0, plain.size, out, 0)
        n += aead.doFinal(out, n)
        // Sealing the two-byte text "hi" gives 8 + 12 + 2 + 16 = 38 bytes.
        return header + nonce + out.copyOf(n)
    }

    private fun openBytes(key: ByteArray, header: ByteArray, sealed: ByteArray): ByteArray? {
        // The header is checked as a plain prefix here and again by the tag as associated data.
        if (!sealed.startsWith(header)) return null
        val body = sealed.copyOfRange(header.size, sealed.size)
        // A body shorter than 28 bytes cannot hold a nonce and a tag. Exactly 28 bytes opens to
        // empty plaintext.
        if (body.size < NONCE + TAG) return null
        val aead = ChaCha20Poly1305()
        aead.init(false, AEADParameters(KeyParameter(key), TAG * 8, body.copyOfRange(0, NONCE), header))
        val ciphertext = body.copyOfRange(NONCE, body.size)
        val out = ByteArray(aead.getOutputSize(ciphertext.size))
        return try {
            var n = aead.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            // doFinal verifies the tag and throws on mismatch. The catch turns that into null, so
            // no unauthenticated plaintext is returned.
            n += aead.doFinal(out, n)
            out.copyOf(n)
        } catch (e: Exception) {
            null
        }
    }

    // A page that decrypts but is not valid UTF-8 is treated as damaged rather
    // than mojibaked.
    fun decodeUtf8(bytes: ByteArray): String? =
        runCatching {
            // REPORT makes the decoder throw on bad sequences instead of substituting characters.
            // runCatching turns that throw into null.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.getOrNull()

    /**
     * Returns false when the array is shorter than the prefix; otherwise it compares byte by byte
     * from index zero.
     */
    private fun ByteArray.startsWith(prefix: ByteArray): Boolean {
        if (size < prefix.size) return false
        return prefix.indices.all { this[it] == prefix[it] }
    }
}
