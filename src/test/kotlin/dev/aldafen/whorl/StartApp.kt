/*
 * Gathers the first screen's texts and content descriptions by walking the semantics tree depth
 * first. Children whose left edge is left of the root are skipped. The whole root is then captured
 * as a PNG, using the native graphics mode set on the class.
 */
package dev.aldafen.whorl

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: launches MainActivity in Robolectric, prints the texts on its first screen and saves
 *  a screenshot to target/whorl-start.png. Run with `mvn -B test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Lets the first composition and its effects settle before the tree is read.
        rule.waitForIdle()
        // Each node adds its texts, then its content descriptions, then its children's results in
        // order. A child with a negative left bound is dropped together with its whole subtree.
        fun walk(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
                node.children.filter { it.boundsInRoot.left >= 0f }.flatMap(::walk)
        println("Whorl, first screen:\n" + walk(rule.onRoot().fetchSemanticsNode()).joinToString("\n") { "  $it" })
        val out = File("target/whorl-start.png")
        // captureToImage needs native graphics to give real pixels, and the quality argument has
        // no effect on lossless PNG.
        out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
