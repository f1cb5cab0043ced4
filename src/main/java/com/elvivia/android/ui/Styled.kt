package com.elvivia.android.ui

import androidx.compose.ui.text.AnnotatedString

/**
 * Styled text, with its codes.
 */
class Styled(val text: AnnotatedString, val codes: List<String>)
