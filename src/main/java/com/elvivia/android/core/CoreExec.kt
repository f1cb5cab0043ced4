package com.elvivia.android.core

import java.util.Base64

/**
 * execRan decodes the base64 stdout and stderr of an exec result
 * into [Core.Ran], keeping its code and truncation flag.
 */
internal fun execRan(res: Core.ExecResult): Core.Ran =
    res.let {
        // A malformed stdout or stderr makes decode throw IllegalArgumentException, failing the
        // whole conversion.
        Core.Ran(
            it.code,
            Base64.getDecoder().decode(it.stdout),
            it.truncated,
            Base64.getDecoder().decode(it.stderr),
        )
    }
