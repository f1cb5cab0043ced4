package com.elvivia.android.machines

/** The machine answered but will not take the phone's key. */
class AuthRefused : Exception("The machine refused the phone's key")
