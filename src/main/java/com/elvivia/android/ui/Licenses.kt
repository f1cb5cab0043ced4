package com.elvivia.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.elvivia.android.app.LicenseGroup
import com.elvivia.android.app.Notices

/** "Third-party licenses". A full-width dialog listing the bundled notices grouped by license, each
 *  with the full terms behind an expander. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Licenses(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Computed once while the dialog stays composed, so the bundled notices are not reloaded and
    // regrouped on every recomposition.
    val groups = remember { Notices.bundled(ctx).groups() }
    // A null versionName becomes an empty string, so the header then shows the app name followed
    // by a trailing space.
    val version = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty() }
    val tokens = LocalTokens.current

    Shown(Scene.Licenses, groups.isNotEmpty())

    Dialog(
        onDismissRequest = onDone,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Scaffold(
            topBar = {
                TopAppBar(title = { Text("Third-party licenses") }, navigationIcon = {
                    IconButton(onDone) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                })
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(tokens.phoneCanvas).padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The fixed key "app" shares a key space with the license names below, so no
                // license group may be named "app".
                item(key = "app") {
                    Column {
                        Text("ElviVia $version", color = tokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(COPYRIGHT, color = tokens.secondary, fontSize = 12.sp)
                    }
                }
                // Lazy list keys must be unique, so two groups with the same license string would
                // fail at runtime.
                items(groups, key = { it.license }, contentType = { null }) { group -> LicenseSection(group) }
            }
        }
    }
}

@Composable
private fun LicenseSection(group: LicenseGroup) {
    val tokens = LocalTokens.current
    // Keyed on the license, so the expanded state survives configuration changes and starts
    // collapsed whenever a section shows a different license.
    var expanded by rememberSaveable(group.license) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider(color = tokens.line)
        Text(group.license, color = tokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 12.dp))
        group.notices.forEach { n ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With weight but fill = false, a long name takes only the width it needs and
                // wraps, leaving room for the version beside it.
                Text(n.name, color = tokens.text, fontSize = 12.sp, modifier = Modifier.weight(1f, fill = false))
                // Notices without a version or prose simply omit that line.
                n.version?.let { Text(it, style = mono, color = tokens.tertiary) }
            }
            n.prose?.let { Text(it, color = tokens.secondary, fontSize = 12.sp) }
        }
        Text(if (expanded) "Hide the license" else "Show the license", color = tokens.accentInk, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 12.dp))
        if (expanded) {
            // Lets the reader select and copy the license terms.
            SelectionContainer {
                Text(group.text, color = tokens.secondary, style = mono)
            }
        }
    }
}

/**
 * Shown under the app name in the list's first item.
 */
private const val COPYRIGHT = "Copyright © 2026 JORDAN AVERY"
