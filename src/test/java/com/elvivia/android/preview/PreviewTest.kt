/*
 * Checks the preview helpers: the kind a link's file has, whether a link points at a local path,
 * how the link resolves to a file and a line, and which requests and taps a web preview lets
 * through.
 */
package com.elvivia.android.preview

import org.junit.Assert.assertEquals
import org.junit.Test

class PreviewTest {
    @Test fun kindsAndLocalPathsOfLinks() {
        assertEquals(
            listOf(PreviewKind.Markdown, PreviewKind.Image, PreviewKind.Html, null, null),
            listOf("a/README.md", "x.webp", "site/index.htm", "Makefile", "dir/").map(::previewKind),
        )
        assertEquals(
            listOf(true, true, true, false, false, false),
            listOf("src/A.kt:12", "/abs/b.md", "file:///tmp/c.md", "https://x.org", "tel:123", "//host/x").map(::isLocalPath),
        )
        // Relative paths resolve against the folder. The ":12:4" suffix is dropped from the file,
        // and its first number becomes the line.
        assertEquals("/w/src/A.kt" to 12, linkedFile("src/A.kt:12:4", "/w/") to lineOf("src/A.kt:12:4"))
        // A file URL is percent-decoded.
        assertEquals("/tmp/a b.md", linkedFile("file:///tmp/a%20b.md", "/w"))
        // ".." is folded, but the leading "~" stays as it is.
        assertEquals("~/notes/b.md", linkedFile("~/x/../notes/b.md", "/w"))
    }

    @Test fun aWebPreviewReachesOnlyItsFolderAndRoutesTaps() {
        assertEquals(WebRequest.File("/w/site/app.css"), webRequest(previewUrl("/w/site/app.css"), "/w/site"))
        // "/w/sitex" shares the text prefix but lies outside "/w/site".
        assertEquals(WebRequest.Refused, webRequest(previewUrl("/w/sitex/app.css"), "/w/site"))
        assertEquals(WebRequest.Refused, webRequest(previewUrl("/w/site/../secret"), "/w/site"))
        assertEquals(WebRequest.Web("https://x.org"), webRequest("https://x.org", "/w/site"))
        // Plain http is refused, while https is passed on.
        assertEquals(WebRequest.Refused, webRequest("http://x.org", "/w/site"))
        assertEquals(WebClick.Stays, webClick(previewUrl("/w/site/index.html"), "/w/site/index.html"))
        // A tap on another previewable file opens it; a tap on a shell script is refused.
        assertEquals(WebClick.Opens("/w/site/b.md"), webClick(previewUrl("/w/site/b.md"), "/w/site/index.html"))
        assertEquals(WebClick.Refused, webClick(previewUrl("/w/site/run.sh"), "/w/site/index.html"))
    }
}
