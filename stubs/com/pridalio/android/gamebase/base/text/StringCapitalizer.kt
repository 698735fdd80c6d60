// Stand-in for the Gamebase SDK (which can't be had): capitalizes a word.
package com.pridalio.android.gamebase.base.text

object StringCapitalizer {
    @JvmStatic
    fun capitalize(text: String): String = text.replaceFirstChar { it.uppercaseChar() }
}
