/*
 * Builds the navigation drawer from the editor state. One helper flattens folders and notes into
 * indented rows, and another merges day files with today and the open day. DrawerSheet reloads its
 * data whenever the editor state's sidebarTick changes, derives the rows and the month-grouped
 * days from that snapshot, and passes them to the drawer content. Folder, note and day actions go
 * through a single pending prompt, so at most one name, confirm or move dialog shows at a time.
 * Each dialog clears the prompt before calling its callback, and all of them share one themed
 * shell that plays a haptic on each button.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Built once when the file's class loads, with the default locale of that moment, so a later
 * locale change does not reach either formatter.
 */
internal val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())
private val dowShortFmt = DateTimeFormatter.ofPattern("EEE", Locale.getDefault())

// The vault as the drawer draws it: folders depth-first, each followed by its subfolders and then its notes; closed folders hide their subtree.
fun noteTree(
    folders: List<String>,
    notes: List<NoteInfo>,
    closed: Collection<String>,
): List<NoteRow> {
    // Both maps are keyed by parentOf, so the walk reaches a folder or note only through its
    // parent's key, starting from the root key "".
    val notesByFolder = notes.groupBy { parentOf(it.path) }
    val childFolders = folders.groupBy { parentOf(it) }
    val rows = mutableListOf<NoteRow>()

    fun walk(folder: String, depth: Int) {
        // Subfolders sort by their last path segment, ignoring case, while notes keep the order
        // they came in from the list.
        val children = (childFolders[folder] ?: emptyList()).sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.substringAfterLast('/') })
        for (child in children) {
            // The flag is true for members of closed; those folders still get their own row, but
            // the walk skips them, so nothing beneath them produces a row.
            val isClosed = child in closed
            // The count covers only the notes directly in this folder, not those in its
            // subfolders. For example, with "a" in closed, "a" still shows its own note count and
            // nothing below it.
            rows += NoteRow.Folder(child, depth, (notesByFolder[child] ?: emptyList()).size, isClosed)
            if (!isClosed) walk(child, depth + 1)
        }
        for (note in notesByFolder[folder] ?: emptyList()) {
            rows += NoteRow.Note(note, depth)
        }
    }
    // Recursion depth follows folder nesting, and root notes come last at depth 0, after every
    // top-level folder's subtree.
    walk("", 0)
    return rows
}

// The drawer calendar's days, newest first: each date once, plus today and the open day with an empty label when they have no day file.
fun drawerDays(days: List<Pair<LocalDate, String>>, today: LocalDate, openDay: LocalDate?): List<Pair<LocalDate, String>> {
    // distinctBy keeps the first pair for each date, so a duplicate date keeps its earlier label.
    val seen = days.distinctBy { it.first }.toMutableList()
    val taken = seen.mapTo(mutableSetOf()) { it.first }
    for (date in listOf(today, openDay)) {
        // add returns false for a date that is already present, so a real day file keeps its
        // label. When today and the open day are the same date, only one empty card is added. A
        // null open day is skipped.
        if (date != null && taken.add(date)) seen.add(date to "")
    }
    // Example: [(5th,"a"), (5th,"b")] with today and openDay both the 7th gives [(7th,""),
    // (5th,"a")].
    return seen.sortedByDescending { it.first }
}

// The navigation drawer: home, search, the notes tree, the day calendar, stats and settings.
@Composable
fun DrawerSheet(
    colors: WhorlColors,
    state: EditorState,
    active: Boolean,
    onHome: () -> Unit,
    onSearch: () -> Unit,
    onOpenPage: (PageRef) -> Unit,
    onRenameNote: (PageRef) -> Unit,
    onNewNote: (String) -> Unit,
    onNewFolder: (parent: String, name: String) -> Unit,
    onRenameFolder: (path: String, name: String) -> Unit,
    onDeleteFolder: (String) -> Unit,
    onMoveNote: (notePath: String, toFolder: String) -> Unit,
    onDeleteNote: (String) -> Unit,
    onDeleteDay: (LocalDate) -> Unit,
    onStats: () -> Unit,
    onSettings: () -> Unit,
    onClose: (() -> Unit)? = null,
) {
    // The tree and day index, loaded off the main thread whenever sidebarTick changes.
    val data = produceState<DrawerData?>(null, state.sidebarTick) {
        // The state starts as null, so the first frames show an empty tree and only the today and
        // open-day cards. Every tick rereads the folder list, the notes, and each day file to find
        // its label.
        value = withContext(Dispatchers.IO) { drawerSheetData(state) }
    }
    // Today and the open day always get a card, even without a day file; the days are grouped by month.
    val page = state.page
    val today = journalToday()
    // groupBy keeps the order in which keys first appear, so the months come out newest first,
    // with their days still in descending order.
    val grouped = remember(data.value, page, today) {
        drawerDays(data.value?.days ?: emptyList(), today, (page as? PageRef.Day)?.date).groupBy { YearMonth.from(it.first) }
    }
    // The folder tree; closed folders hide their subtree.
    val rows = remember(data.value, state.closedFolders.toList()) {
        // The key is a list copy, so the rows are rebuilt when the contents of closedFolders
        // change, not only when the collection is replaced.
        noteTree(data.value?.folders ?: emptyList(), data.value?.notes ?: emptyList(), state.closedFolders.toSet())
    }
    // The key of the row whose menu is open, if any.
    val menu = remember { mutableStateOf<String?>(null) }
    // The open prompt: one dialog at a time, null when none.
    val pending = remember { mutableStateOf<Ask?>(null) }
    // Reading the prompt into a local lets the when smart-cast it, and it keeps the captured path,
    // date or title usable after pending is cleared.
    val ask = pending.value
    val closePrompt = { pending.value = null }
    when (ask) {
        null -> {}
        is Ask.NewFolder -> NameDialog(colors, "New folder", "", "Make", closePrompt) {
            closePrompt()
            onNewFolder(ask.parent, it)
        }
        is Ask.RenameFolder -> NameDialog(colors, "Rename folder", ask.path.substringAfterLast('/'), "Rename", closePrompt) {
            closePrompt()
            onRenameFolder(ask.path, it)
        }
        is Ask.DeleteFolder -> ConfirmDialog(colors, "Delete \u201c${ask.path.substringAfterLast('/')}\u201d?", "It moves to the Deleted folder with every note in it.", closePrompt) {
            closePrompt()
            onDeleteFolder(ask.path)
        }
        is Ask.DeleteNote -> ConfirmDialog(colors, "Delete \u201c${ask.title}\u201d?", "It moves to the Deleted folder.", closePrompt) {
            closePrompt()
            onDeleteNote(ask.path)
        }
        is Ask.DeleteDay -> ConfirmDialog(colors, "Delete \u201c${shortDate(ask.date)}\u201d?", "It moves to the Deleted folder.", closePrompt) {
            closePrompt()
            onDeleteDay(ask.date)
        }
        // The note's own folder is offered as the move's starting point.
        is Ask.MoveNote -> MoveDialog(colors, data.value?.folders ?: emptyList(), parentOf(ask.path), closePrompt) {
            closePrompt()
            onMoveNote(ask.path, it)
        }
    }
    // The sheet is a fixed 316dp wide and applies no window insets itself.
    ModalDrawerSheet(
        modifier = Modifier.width(316.dp),
        drawerShape = RectangleShape,
        drawerContainerColor = colors.page,
        drawerContentColor = colors.ink,
        windowInsets = WindowInsets(0),
    ) {
        with(DrawerSheetLayout(
            colors,
            onNewNote,
            data,
            rows,
            state,
            active,
            page,
            onOpenPage,
            onRenameNote,
            grouped,
            today,
            onSearch,
            onHome,
            pending,
            menu,
            onStats,
            onSettings,
            onClose
        )) { Content() }
    }
}

// Drawer section heading: 13sp semibold in ink.
@Composable
private fun DrawerHeading(
    colors: WhorlColors,
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(title, modifier, color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist)
}

// One row-height drawer row; active rows carry the on tint. Rows with a long-press action use combinedClickable, the rest the shared tappable press.
@Composable
internal fun DrawerItem(
    colors: WhorlColors,
    active: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    haptic: Haptic? = Haptic.Tap,
    content: @Composable RowScope.() -> Unit,
) {
    val haptics = LocalHaptics.current
    // With a long-press action, the tap plays the haptic before onClick, and the long press calls
    // onLongClick as given, with no haptic added here.
    val tap = if (onLongClick != null) {
        Modifier.combinedClickable(
            onClick = {
                haptics.play(haptic)
                onClick()
            },
            onLongClick = onLongClick,
        )
    } else Modifier.tappable(haptic = haptic, onClick = onClick)
    // The clip comes before the background and the click modifier, so the active tint and the
    // press area both take the rounded shape. The padding comes last, so it insets the content
    // without shrinking the touch area.
    Row(
        Modifier.fillMaxWidth().height(Metrics.rowHeight).clip(RoundedCornerShape(Metrics.smallCorner))
            .background(if (active) colors.on else Color.Transparent).then(tap).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

// An overflow menu: surface-toned with a hairline border and no elevation.
@Composable
internal fun DrawerMenu(
    colors: WhorlColors,
    expanded: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // With both elevations at zero, the one-pixel border is the menu's only visible edge.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(Metrics.corner),
        containerColor = colors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, colors.line),
    ) { content() }
}

// An overflow-menu row in the app's type, with a tap haptic.
@Composable
internal fun MenuItem(
    colors: WhorlColors,
    label: String,
    onClick: () -> Unit,
) {
    val haptics = LocalHaptics.current
    // The haptic plays before the action runs.
    DropdownMenuItem(
        text = { Text(label, color = colors.ink, fontSize = 15.sp, fontFamily = geist) },
        onClick = {
            haptics.play(Haptic.Tap)
            onClick()
        },
    )
}

// The drawer's modal shell: page-toned with a hairline border, and a haptic on each button.
@Composable
private fun DrawerDialog(
    colors: WhorlColors,
    title: String,
    confirm: String,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit)?,
    haptic: Haptic = Haptic.Done,
    content: @Composable () -> Unit,
) {
    val haptics = LocalHaptics.current
    // Tapping outside the dialog or pressing back calls onDismiss with no haptic; only the Cancel
    // button plays Tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                // Disabled when there is no confirm action.
                enabled = onConfirm != null,
                onClick = {
                    haptics.play(haptic)
                    onConfirm?.invoke()
                },
            ) {
                Text(
                    confirm,
                    color = if (onConfirm != null) colors.ink else colors.muted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = geist
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    haptics.play(Haptic.Tap)
                    onDismiss()
                },
            ) { Text("Cancel", color = colors.ink, fontSize = 15.sp, fontFamily = geist) }
        },
        title = { Text(title, color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium, fontFamily = geist) },
        text = content,
        shape = RoundedCornerShape(Metrics.corner),
        containerColor = colors.page,
        tonalElevation = 0.dp,
        modifier = Modifier.border(1.dp, colors.line, RoundedCornerShape(Metrics.corner)),
    )
}

// Themed modal single-field input.
@Composable
private fun NameDialog(
    colors: WhorlColors,
    title: String,
    initial: String,
    confirm: String,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // Starts with the initial name fully selected.
    val field = remember { mutableStateOf(TextFieldValue(initial, TextRange(0, initial.length))) }
    // The remember above has no key, so initial is read only on first composition, and later
    // changes to it do not reset the text.
    val haptics = LocalHaptics.current
    val focus = remember { FocusRequester() }
    // Focus is requested once, after the dialog enters composition, so the keyboard can open on
    // the selected name.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Blank text does nothing. Otherwise the text is passed untrimmed, with any surrounding spaces
    // kept.
    val submit = { if (field.value.text.isNotBlank()) onDone(field.value.text) }
    // Blank input takes the Wrong haptic instead of Done.
    val haptic = if (field.value.text.isNotBlank()) Haptic.Done else Haptic.Wrong
    DrawerDialog(colors, title, confirm, onDismiss, submit, haptic) {
        // Keyboard Done commits with the confirm button's haptic.
        BasicTextField(
            value = field.value,
            // Newlines collapse to spaces so the name stays on one line.
            onValueChange = { field.value = it.copy(text = it.text.replace('\n', ' ')) },
            modifier = Modifier.fillMaxWidth().focusRequester(focus).clip(RoundedCornerShape(Metrics.corner))
                .background(colors.surface).border(1.dp, colors.line, RoundedCornerShape(Metrics.corner))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            textStyle = TextStyle(color = colors.ink, fontSize = 15.sp, fontFamily = geist),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                haptics.play(haptic)
                submit()
            }),
            singleLine = true,
            cursorBrush = SolidColor(colors.ink),
            decorationBox = { inner ->
                if (field.value.text.isEmpty()) Text("Name", color = colors.muted, fontSize = 15.sp, fontFamily = geist)
                inner()
            },
        )
    }
}

// A confirmation with a Delete button and a heavy haptic.
@Composable
private fun ConfirmDialog(
    colors: WhorlColors,
    title: String,
    body: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) =
    DrawerDialog(colors, title, "Delete", onDismiss, onConfirm, Haptic.Heavy) {
        // The body text carries the consequence, and the caller puts the item's name in the title.
        Text(body, color = colors.soft, fontSize = 15.sp, fontFamily = geist)
    }

// A destination list: the root ("") plus every folder.
@Composable
private fun MoveDialog(
    colors: WhorlColors,
    folderData: List<String>,
    from: String,
    onDismiss: () -> Unit,
    onMove: (String) -> Unit,
) = DrawerDialog(colors, "Move to", "", onDismiss, null) {
    // Index 0 is the root, given as an empty path. The confirm button is disabled with an empty
    // label, so a move happens only by picking a destination.
    val destinations = listOf("") + folderData
    // Past 360dp the list scrolls instead of growing the dialog.
    LazyColumn(Modifier.heightIn(max = 360.dp)) {
        items(destinations.size) { index ->
            // Each item also receives the full list, its index, and the note's current folder.
            MoveDialogItem(destinations, from, colors, onMove)(this, index)
        }
    }
}

// A day file's card label: the first line that is neither blank nor a "# " heading and still has text once made plain, cut to 64 characters; "" when there is none.
fun firstContentLine(vault: Vault, file: File): String {
    // A missing file gives an empty label without a read.
    if (!file.exists()) return ""
    // Only a "# " prefix after leading whitespace is skipped, so a "## " line is kept. The
    // sequence stops at the first line that is still non-empty after plainLine. take(64) counts
    // UTF-16 characters.
    return vault.readPageTextOrEmpty(file).lineSequence()
        .filter { it.isNotBlank() && !it.trimStart().startsWith("# ") }
        .map { plainLine(it) }
        .firstOrNull { it.isNotEmpty() }
        ?.take(64) ?: ""
}
