package com.elvivia.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elvivia.android.app.AppModel
import com.elvivia.android.app.Link
import com.elvivia.android.app.Live
import com.elvivia.android.arrangement.HerdGroup
import com.elvivia.android.arrangement.Space
import com.elvivia.android.arrangement.folderName
import com.elvivia.android.arrangement.switcher

/**
 * A machine's list page: its terminals grouped by state (each group's rows, a waiting agent's with
 * its answers) or by space (a row per tab with its layout, a new-terminal row per space, then the
 * terminals outside every space). The head names the machine (tap for the machines sheet) and
 * offers search and a new terminal; the link line shows while the link is not up. [page] is the
 * open destination, [bottom] the room kept under the last row, [lead] what goes first in the head.
 */
@Composable
fun HerdList(
    model: AppModel,
    live: Live,
    coreName: String,
    machineName: String,
    page: String?,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
    onNewIn: (Space) -> Unit,
    onSwitcher: () -> Unit,
    onMachines: () -> Unit,
    bottom: Dp,
    modifier: Modifier,
    lead: (@Composable () -> Unit)?,
) {
    val tokens = LocalTokens.current
    val herd = rememberHerd(model, live, coreName)
    val grouping = rememberHerdGrouping()
    val clock = rememberClock()
    val screens = model.screens.collectAsStateWithLifecycle()
    val held = model.held.collectAsStateWithLifecycle()
    val phone = isPhone()
    val selected = page.orEmpty()
    val cards = herd.cards.associateBy { it.terminal.address }
    Shown(if (grouping.by == HerdBy.Space) Scene.Spaces else Scene.Herd, live.link is Link.Connected, cornersOf(herd))

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // On a phone the lead is the first card's tab, drawn as its layout.
            val first = herd.cards.firstOrNull()
            val tab = first?.let { live.arrangement.find(it.terminal.address)?.second }
            if (lead != null) lead() else if (first != null && tab != null) LeadLayout(phone, tab, first)()
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable(onClick = onMachines)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Glyphs.laptop, "Machines", Modifier.size(18.dp), tint = live.link.linkColor())
                Text(
                    machineName, color = tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            RoundButton(Glyphs.search, "Search terminals", 36.dp, onClick = onSwitcher)
            RoundButton(Glyphs.plus, "New terminal", 36.dp, onClick = onNew)
        }
        if (notConnected(live.link)) LinkLine(model, live.link, onMachines)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (by in HerdBy.entries) {
                Pill(grouping.by == by, { grouping.by = by }, 12.dp, 6.dp, outlined = grouping.by != by) {
                    Text(by.title, color = if (grouping.by == by) tokens.text else tokens.secondary, fontSize = 13.sp)
                }
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = bottom)) {
            when (grouping.by) {
                HerdBy.State -> for ((group, rows) in switcher(herd, live.arrangement, coreName, null, "")) {
                    item(key = "group:${group.name}") { SectionLabel(group.title, rows.size.toString()) }
                    val row = SwitcherRowItem(rows, model, clock, selected, onOpen, screens, group, held)
                    items(rows.size, key = { "row:${rows[it].card.terminal.address}" }) { row(this, it) }
                }
                HerdBy.Space -> {
                    for (space in live.arrangement.spaces) {
                        // Each tab is led by its focused terminal's card.
                        val tabs = space.tabs.mapNotNull { tab -> cards[tab.focus]?.let { tab to it } }
                        item(key = "space:${space.key}") { SectionLabel(space.title, tabs.size.toString()) }
                        herdTabRows(tabs, clock, page, onOpen, cards, phone)
                        item(key = "new:${space.key}") { NewRow("New terminal in ${folderName(space.folder)}") { onNewIn(space) } }
                    }
                    val others = live.arrangement.other.mapNotNull { cards[it.address] }
                    if (others.isNotEmpty()) {
                        item(key = "others") { SectionLabel(HerdGroup.Other.title, others.size.toString()) }
                        val card = HerdCardItem(others, clock, selected, onOpen)
                        items(others.size, key = { "card:${others[it].terminal.address}" }) { card(this, it) }
                    }
                }
            }
            // These two have no key: the list keeps its place by the first row's key, and the
            // rows that arrive once connected must come in above them, not scroll them to the top.
            if (live.link is Link.Connected && herd.cards.isEmpty()) item {
                Text("No terminals yet", Modifier.padding(16.dp), color = tokens.tertiary, fontSize = 15.sp)
            }
            item { NewRow("New terminal…", onNew) }
        }
    }
}
