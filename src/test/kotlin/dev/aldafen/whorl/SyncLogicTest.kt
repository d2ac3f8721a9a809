/*
 * Unit tests for SyncLogic's pure helpers, run with no device or UI. They cover pull and push
 * decisions against the last-synced base, and revision bookkeeping for deferred pages. They also
 * cover encoding of the base map, hashes and URL paths, the cleartext rule, parsing latest.txt and
 * comparing versions, and naming of conflict copies and page titles.
 */
package dev.aldafen.whorl

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncLogicTest {
    @Test fun pullAndPushDecideFromTheLastSyncedBase() {
        // pullDecision(base, local, server, edited)
        assertEquals(PullAction.AlreadyEqual, SyncLogic.pullDecision("a", "b", "b", true))
        // Only the server changed since the base, so its version is applied.
        assertEquals(PullAction.ApplyServer, SyncLogic.pullDecision("a", "a", "c", false))
        // A null server side means the page is gone from the server, which is still applied when
        // the local copy is unchanged.
        assertEquals(PullAction.ApplyServer, SyncLogic.pullDecision("a", "a", null, false))
        // Both sides changed from the base, which is a conflict.
        assertEquals(PullAction.Conflict, SyncLogic.pullDecision("a", "b", "c", false))
        // Without a base, both sides count as changed.
        assertEquals(PullAction.Conflict, SyncLogic.pullDecision(null, "b", "c", false))
        // Only the server changed, but the page is open for editing, so applying it waits.
        assertEquals(PullAction.Defer, SyncLogic.pullDecision("a", "a", "c", true))
        // Both sides changed while the page is being edited, which gets its own conflict kind.
        assertEquals(PullAction.ProtectedConflict, SyncLogic.pullDecision("a", "b", "c", true))
        // pushDecision(base, local)
        assertEquals(PushAction.None, SyncLogic.pushDecision("a", "a"))
        assertEquals(PushAction.Put, SyncLogic.pushDecision(null, "a"))
        assertEquals(PushAction.Put, SyncLogic.pushDecision("a", "b"))
        assertEquals(PushAction.Delete, SyncLogic.pushDecision("a", null))
        // A deferred page keeps the saved revision, so its change is listed again next time.
        assertEquals(4L, SyncLogic.revAfterPull(4, 9, deferred = true))
        // A pull that is not deferred moves on to the server's revision 9.
        assertEquals(9L, SyncLogic.revAfterPull(4, 9, deferred = false))
    }

    @Test fun baseBlobKeepsAwkwardPathsAndReadsOldBlobsLiterally() {
        // The paths include a space, a real newline and a literal backslash-n, so the encoding
        // must keep a newline distinct from backslash-n.
        val base = mapOf("Notes/My note.whorl" to "h1", "Notes/line\nbreak.whorl" to "h2", "Notes/back\\n.whorl" to "h3")
        assertEquals(base, SyncLogic.decodeBase(SyncLogic.encodeBase(base)))
        assertEquals(emptyMap<String, String>(), SyncLogic.decodeBase(SyncLogic.encodeBase(emptyMap())))
        // A blob without the header line predates escaping: its paths are taken as written.
        assertEquals(mapOf("Notes/a\\nb.whorl" to "h"), SyncLogic.decodeBase("h Notes/a\\nb.whorl"))
    }

    @Test fun hashesAndUrlPathsAreInTheServersForm() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SyncLogic.sha256Hex("abc".toByteArray()))
        // The space becomes %20, ü becomes its UTF-8 bytes %C3%BC and ? becomes %3F, while the
        // slash is kept.
        assertEquals("Notes/My%20note%20%C3%BC%3F.whorl", SyncLogic.encodePath("Notes/My note ü?.whorl"))
        // Plain http is allowed for localhost but refused for other hosts.
        assertTrue(SyncLogic.cleartextAllowed("http://localhost:8080"))
        assertFalse(SyncLogic.cleartextAllowed("http://sync.example.com"))
    }

    @Test fun latestTxtNamesANewerAndroidReleaseOrNothing() {
        val latest = "version 1.2.3\nmac 00ff whorl-1.2.3.dmg\nandroid  ABCDEF\twhorl-1.2.3.apk\n"
        // Two spaces and a tab both separate fields, the hash comes back lower-cased, and the file
        // name carries the version.
        assertEquals(Release("1.2.3", "whorl-1.2.3.apk", "abcdef"), SyncLogic.parseLatest(latest, "android"))
        // There is no android line, so the result is null.
        assertNull(SyncLogic.parseLatest("version 1.2.3\nmac 00ff whorl-1.2.3.dmg\n", "android"))
        // A two-part version is refused.
        assertNull(SyncLogic.parseLatest("version 1.2\nandroid 00ff whorl-1.2.apk\n", "android"))
        // A file name that climbs out of its folder is refused.
        assertNull(SyncLogic.parseLatest("version 1.2.3\nandroid 00ff ../whorl-1.2.3.apk\n", "android"))
        // A file name not in the whorl-<version>.apk form is refused.
        assertNull(SyncLogic.parseLatest("version 1.2.3\nandroid 00ff evil.apk\n", "android"))

        // Parts compare as numbers, so 10 beats 9.
        assertTrue(SyncLogic.isNewerVersion("1.2.10", "1.2.9"))
        assertFalse(SyncLogic.isNewerVersion("1.2.3", "1.2.3"))
        // Again a numeric comparison: 9 is less than 10.
        assertFalse(SyncLogic.isNewerVersion("1.9.0", "1.10.0"))
        assertTrue(SyncLogic.isNewerVersion("1.0.1", "1.0")) // the manifest's two-part name never parses
        // A candidate that does not parse is never newer.
        assertFalse(SyncLogic.isNewerVersion("2.0", "1.0.0"))
    }

    @Test fun conflictCopiesAreNamedForPageDeviceAndTime() {
        val at = LocalDateTime.of(2024, 3, 5, 9, 7)
        // Tabs, newlines and repeated spaces in the device name collapse to single spaces and the
        // ends are trimmed; the time is written as HH.mm.
        assertEquals("Plan (conflict Pixel 8 Pro 2024-03-05 09.07)", SyncLogic.conflictTitle("Plan", "  Pixel\t8\n Pro ", at))
        // A blank device name falls back to "Android".
        assertEquals("conflict Android 2024-03-05 09.07", SyncLogic.conflictStamp(" \t", at))
        // Device names are cut to 30 characters.
        assertEquals(30, SyncLogic.sanitizedDevice("x".repeat(40)).length)
        // Day pages take their title from the file name even when they have a heading; notes use
        // their "# " heading, or else the file stem.
        assertEquals("2024-03-05", SyncLogic.pageTitle("2024-03-05.whorl", "# Ignored"))
        assertEquals("Real title", SyncLogic.pageTitle("Notes/stem.whorl", "# Real title\n\nbody"))
        assertEquals("stem", SyncLogic.pageTitle("Notes/stem.whorl", "no heading"))
    }
}
