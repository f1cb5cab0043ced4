package com.elvivia.android.core

import java.io.IOException

// A frame declared more payload bytes than Frame.MAX; the reader declines to buffer it.
class FrameTooLarge(size: Long) :
    IOException("herdr-core: frame of $size bytes")
