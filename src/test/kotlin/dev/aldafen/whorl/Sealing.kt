package dev.aldafen.whorl

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Writes Seal's formats with Bouncy Castle, as another device would: a lock file is the lock header,
 * three little-endian u32 costs (memory KiB, passes, lanes), a 16-byte salt and the sealed check;
 * a sealed blob (page or check) is its header, a 12-byte nonce and ChaCha20-Poly1305 output with the
 * header as associated data.
 */
object Sealing {
    private val LOCK = byteArrayOf(87, 72, 79, 82, 76, 0, 2, 1)
    private val PAGE = byteArrayOf(87, 72, 79, 82, 76, 0, 1, 1)
    private val salt = ByteArray(16).also(SecureRandom()::nextBytes)

    fun key(passphrase: String, memoryKiB: Int = 64, passes: Int = 1, lanes: Int = 1): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt).withParallelism(lanes).withMemoryAsKB(memoryKiB).withIterations(passes).build()
        return ByteArray(32).also { Argon2BytesGenerator().apply { init(params) }.generateBytes(passphrase.toByteArray(), it) }
    }

    fun lockFile(passphrase: String, memoryKiB: Int = 64, passes: Int = 1, lanes: Int = 1): ByteArray {
        val costs = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(memoryKiB).putInt(passes).putInt(lanes).array()
        return LOCK + costs + salt + seal(key(passphrase, memoryKiB, passes, lanes), LOCK, "whorl".toByteArray())
    }

    fun page(passphrase: String, text: String): ByteArray = seal(key(passphrase), PAGE, text.toByteArray())

    fun isSealedPage(bytes: ByteArray) = bytes.copyOf(8).contentEquals(PAGE)

    private fun seal(key: ByteArray, header: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val aead = ChaCha20Poly1305().apply { init(true, AEADParameters(KeyParameter(key), 128, nonce, header)) }
        val out = ByteArray(aead.getOutputSize(plain.size))
        aead.doFinal(out, aead.processBytes(plain, 0, plain.size, out, 0))
        return header + nonce + out
    }
}
