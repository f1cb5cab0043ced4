/*
 * Wraps Pages as a function that forwards each page to open.
 */
package com.elvivia.android.ui

private class PageOpener(private val receiver: Pages) : (String) -> Unit {
  override fun invoke(page: String) {
    receiver.open(page)
  }
}
