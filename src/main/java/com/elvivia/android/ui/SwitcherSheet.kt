/*
 * Shows a bottom sheet of terminals grouped into sections and filtered by a search query. Typing
 * in Field updates `query`. `switcher` then rebuilds the list of (section, rows) pairs, and the
 * LazyColumn draws each pair as a label followed by its rows. Tapping a row or pressing Enter goes
 * through `open`, and the fixed last row goes to `onNew`. `rememberClock` supplies a once-a-second
 * timestamp that every row shares.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable

import com.elvivia.android.app.AppModel
import com.elvivia.android.app.Live
import com.elvivia.android.arrangement.switcher
import kotlinx.coroutines.delay

// A modal bottom sheet for switching terminals, dismissed by dragging down,
// back, or choosing a row. Choosing a row calls `onDone` and then `onOpen`
// with that terminal's destination; the "new" row calls `onDone` and then
// `onNew`. The list pads for the keyboard (`imePadding`).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwitcherSheet(
  model: AppModel,
  live: Live,
  machine: String,
  shown: String?,
  onOpen: (String) -> Unit,
  onNew: () -> Unit,
  onDone: () -> Unit,
) {
  // rememberSaveable keeps the typed text when the activity is recreated, and the query starts
  // empty.
  var query by rememberSaveable { mutableStateOf("") }
  val herd = rememberHerd(model, live, machine)
  // This maps terminal addresses to screen entries, and each row looks up its own. Collection
  // pauses while the lifecycle is below STARTED.
  val screens by model.screens.collectAsStateWithLifecycle()
  // The grouping is recomputed only when one of these five keys changes. Typing "ab" after "a"
  // changes `query`, so `switcher` runs again.
  val sections = remember(herd, live.arrangement, machine, shown, query) {
    switcher(herd, live.arrangement, machine, shown, query)
  }
  // Live relative times: the cards count up while the sheet is open.
  val now = rememberClock()
  val tokens = LocalTokens.current

  // Choosing a row closes the sheet and opens that terminal.
  val open: (String) -> Unit = { address -> onDone(); onOpen(Destination.terminal(address)) }
  // The flag is false when the current filter leaves no sections.
  Shown(Scene.Switcher, sections.isNotEmpty())
  // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop.
  ModalBottomSheet(
    onDismissRequest = onDone,
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    containerColor = tokens.sheet,
  ) {
    // `onSearch` reads `sections` from the latest composition, so Enter follows the current
    // filter. It does nothing when there are no groups or the first group is empty.
    Field(
      query = query,
      onQuery = { query = it },
      modifier = Modifier.padding(horizontal = 16.dp),
      // Enter opens the first row of the first group, if any.
      onSearch = { sections.firstOrNull()?.second?.firstOrNull()?.let { open(it.card.terminal.address) } },
    )
    LazyColumn(Modifier.imePadding()) {
      // Group keys use a "group:" prefix and row keys a "row:" prefix, so a section name never
      // collides with an address. Lazy keys must be unique, so an address may appear only once in
      // the whole list.
      for ((section, rows) in sections) {
        // The label shows the group's row count as text, so three rows show "3".
        item(key = "group:${section.name}") { SectionLabel(section.title, rows.size.toString()) }
        items(rows, key = { "row:${it.card.terminal.address}" }) { row ->
          val address = row.card.terminal.address
          // The subtitle is built from the row and `screens[address]`, which is null when the map
          // has no entry for that address.
          TerminalRow(
            card = row.card,
            sub = subOf(row, screens[address]),
            clock = now,
            height = 52.dp,
            selected = false,
            onOpen = { open(address) },
          )
        }
      }
      // This row is always last, even when the filter empties every group. Like `open`, it calls
      // `onDone` before the callback.
      item(key = "new") { NewRow("New terminal…", onClick = { onDone(); onNew() }) }
    }
  }
}

// The search field: the IME's Search action → `onSearch`. A BasicTextField in
// a token-coloured pill, focused on entry unless a scene is set.
@Composable
private fun Field(
  query: String,
  onQuery: (String) -> Unit,
  modifier: Modifier,
  onSearch: () -> Unit,
) {
  val tokens = LocalTokens.current
  // The requester is remembered so the same instance stays attached to the field across
  // recompositions.
  val focus = remember { FocusRequester() }
  // The placeholder and the input share one style, so the hint lines up with the typed text.
  val style = TextStyle(tokens.text, fontSize = 15.sp)
  BasicTextField(
    value = query,
    onValueChange = onQuery,
    modifier = modifier
      .fillMaxWidth().height(40.dp).clip(RoundedCornerShape(20.dp))
      .background(tokens.hover)
      .focusRequester(focus),
    textStyle = style,
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    singleLine = true,
    cursorBrush = SolidColor(tokens.accent),
    decorationBox = { inner ->
      Row(
        Modifier.padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Icon(Glyphs.search, null, Modifier.size(18.dp), tint = tokens.tertiary)
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
          // The hint is drawn under the input in the same Box, and only while the query is empty.
          if (query.isEmpty()) Text("Agents and terminals", color = tokens.tertiary, maxLines = 1, style = style)
          inner()
        }
      }
    },
  )
  val scene = LocalScene.current
  // The Unit key runs this once when Field enters composition, so a later change in `scene` does
  // not refocus.
  LaunchedEffect(Unit) {
    if (scene == null) focus.requestFocus()
  }
}

/** The time now in epoch ms, ticking each second while composed. */
@Composable
fun rememberClock(): State<Long> = produceState(System.currentTimeMillis()) {
  // The loop ends only when produceState cancels its coroutine on leaving composition, at the
  // `delay` suspension point. The first value is the time at composition.
  while (true) {
    delay(1000L)
    value = System.currentTimeMillis()
  }
}
