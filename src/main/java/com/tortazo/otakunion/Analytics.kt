package com.tortazo.otakunion

import android.util.Log

/** Records each event the screens send, with its pairs, to the Android log. */
object Analytics {
    private const val TAG = "Analytics"

    fun event(name: String, vararg pairs: Pair<String, Any?>) {
        Log.i(TAG, pairs.joinToString(prefix = name, separator = "") { (key, value) -> " $key=$value" })
    }
}
