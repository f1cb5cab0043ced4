package com.elvivia.android.core

// hc's hello never arrived; @printed@ tells whether the shell printed on login.
class HelloNeverCame(val printed: Boolean) : Exception(
    if (printed)
        "Your shell prints on login; hc's hello never came"
    else
        "hc's hello never came",
)
