/*
 * Builds two private settings-screen pieces from a shared colour set: a labelled single-line text
 * field and a titled section wrapper. Both put a SectionLabel above their content in a Column, and
 * the field's value lives with the caller, who passes it in and receives each edit through a
 * callback.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: the field shows whatever value it is given, so the caller must store the
 * TextFieldValue from onValueChange or typed edits are lost.
 */
@Composable
internal fun SyncField(
    c: WhorlColors,
    label: String,
    value: TextFieldValue,
    transformation: VisualTransformation = VisualTransformation.None,
    placeholder: String = "",
    onValueChange: (TextFieldValue) -> Unit,
) {
    Column {
        SectionLabel(c, label, Modifier.padding(bottom = 6.dp))
        // Clip comes before background so the fill is rounded, and padding comes after border so
        // the inset sits inside the outline.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Metrics.corner))
                .background(c.surface)
                .border(1.dp, c.line, RoundedCornerShape(Metrics.corner))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            textStyle = TextStyle(color = c.ink, fontSize = 13.sp, fontFamily = geistMono),
            singleLine = true,
            visualTransformation = transformation,
            cursorBrush = SolidColor(c.ink),
            decorationBox = { inner ->
                Box {
                    // Placeholder shows only while the field is empty
                    if (value.text.isEmpty() && placeholder.isNotEmpty()) {
                        // Drawn before inner() in the Box, so the editable text sits on top at the
                        // same start corner.
                        Text(placeholder, color = c.muted, fontSize = 14.sp, fontFamily = geist, maxLines = 1)
                    }
                    // The editable text and cursor appear only if inner() is called.
                    inner()
                }
            },
        )
    }
}

/**
 * Wraps caller content under a title, with 20dp above and 8dp below each section.
 */
@Composable
internal fun SettingsSection(c: WhorlColors, title: String, content: @Composable () -> Unit) {
    Column(Modifier.padding(top = 20.dp, bottom = 8.dp)) {
        SectionLabel(c, title, Modifier.padding(bottom = 10.dp))
        content()
    }
}
