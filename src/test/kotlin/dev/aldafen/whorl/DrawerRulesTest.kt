/*
 * Tests the rules behind the drawer and the vault's file operations, using Robolectric as runner
 * and a temporary folder as vault root. noteTree and drawerDays are checked on plain lists. The
 * Vault tests create, rename, move and delete under Notes. They also check that anything removed
 * lands under Deleted, and that it takes a numbered name when the plain one is already used there.
 */
package dev.aldafen.whorl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DrawerRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Passes the path for the file and for the next two arguments, with null and zeros for the
     * rest, since the tree checks depend only on paths.
     */
    private fun note(path: String) = NoteInfo(File(path), path, path, null, 0L, 0)

    /**
     * Makes the parent folders first so nested paths can be written into a fresh temporary folder.
     */
    private fun File.put(path: String, text: String) = File(this, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test fun noteTreeNestsSortsAndHidesClosedFolders() {
        val notes = listOf(note("alpha/one.whorl"), note("alpha/x/two.whorl"), note("root.whorl"), note("Beta/three.whorl"))
        // The expected rows put folders ahead of the notes beside them and sort without regard to
        // case, so alpha comes before Beta. The closed folder alpha/x stays as a row, but its note
        // two.whorl and its subfolder deep are left out.
        assertEquals(
            listOf(
                NoteRow.Folder("alpha", 0, 1, false),
                NoteRow.Folder("alpha/x", 1, 1, true),
                NoteRow.Note(notes[0], 1),
                NoteRow.Folder("Beta", 0, 1, false),
                NoteRow.Note(notes[3], 1),
                NoteRow.Note(notes[2], 0),
            ),
            noteTree(listOf("Beta", "alpha", "alpha/x", "alpha/x/deep"), notes, setOf("alpha/x")),
        )
    }

    @Test fun drawerDaysAddTodayAndOpenDayNewestFirst() {
        val d = { day: Int -> LocalDate.of(2024, 3, day) }
        val days = listOf(d(5) to "a", d(5) to "b", d(1) to "x")
        // In the first case, today (7) and the open day (3) are added with empty text because they
        // are missing, the duplicate day 5 keeps only "a", and all rows run newest first. In the
        // second case both dates are 5, which is already present, so nothing is added.
        assertEquals(listOf(d(7) to "", d(5) to "a", d(3) to "", d(1) to "x"), drawerDays(days, d(7), d(3)))
        assertEquals(listOf(d(5) to "a", d(1) to "x"), drawerDays(days, d(5), d(5)))
    }

    @Test fun folderChangesRefuseClashesAndNumberIntoDeleted() {
        val vault = Vault(tmp.root)
        // createFolder returns the new folder's path and marks the folder with a .folder file.
        assertEquals("Work", vault.createFolder("", "Work"))
        assertTrue(File(tmp.root, "Notes/Work/.folder").exists())
        assertEquals("A folder needs a name.", assertThrows(VaultProblem::class.java) { vault.createFolder("Work", "  ") }.message)
        vault.createFolder("", "Later")
        tmp.root.put("Notes/Work/Plans.whorl", "# Plans\n")
        // Renaming onto an existing folder is refused with this message, and Work stays where it
        // is.
        assertEquals("Folder “Later” already exists.", assertThrows(VaultProblem::class.java) { vault.renameFolder("Work", "Later") }.message)
        assertEquals("Jobs", vault.renameFolder("Work", "Jobs"))
        assertEquals("# Plans\n", File(tmp.root, "Notes/Jobs/Plans.whorl").readText())
        vault.deleteFolder("Jobs")
        vault.createFolder("", "Jobs")
        // The first Jobs is already under Deleted, so the second one is stored as "Jobs 2".
        vault.deleteFolder("Jobs")
        assertTrue(File(tmp.root, "Deleted/Jobs/Plans.whorl").exists())
        assertTrue(File(tmp.root, "Deleted/Jobs 2/.folder").exists())
        // Only Later is listed, because folders under Deleted do not count.
        assertEquals(listOf("Later"), vault.folders())
    }

    @Test fun movesAndDeletesNumberPastTakenNames() {
        val vault = Vault(tmp.root)
        tmp.root.put("Notes/Ideas.whorl", "root")
        tmp.root.put("Notes/Trips/Ideas.whorl", "inner")
        // Moving into a folder where the name is taken appends " 2". Moving a note into the folder
        // it is already in keeps its path.
        assertEquals("Trips/Ideas 2.whorl", vault.moveNote("Ideas.whorl", "Trips"))
        assertEquals("root", File(tmp.root, "Notes/Trips/Ideas 2.whorl").readText())
        assertEquals("Trips/Ideas.whorl", vault.moveNote("Trips/Ideas.whorl", "Trips"))
        vault.deleteNote("Trips/Ideas.whorl")
        vault.deleteNote("Trips/Ideas 2.whorl")
        assertEquals("inner", File(tmp.root, "Deleted/Ideas.whorl").readText())
        assertEquals("root", File(tmp.root, "Deleted/Ideas 2.whorl").readText())
        val day = LocalDate.of(2024, 3, 5)
        tmp.root.put("2024-03-05.whorl", "first")
        vault.deleteDay(day)
        tmp.root.put("2024-03-05.whorl", "second")
        vault.deleteDay(day)
        // The same day deleted twice leaves its later copy as "2024-03-05 2.whorl".
        assertEquals("second", File(tmp.root, "Deleted/2024-03-05 2.whorl").readText())
        // Day files under Deleted are no longer reported as days.
        assertEquals(emptyList<LocalDate>(), vault.days())
    }
}
