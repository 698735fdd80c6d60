// Stand-in for the Gamebase SDK (which can't be had): small helpers that the purchase adapter calls.
package com.pridalio.android.gamebase.base

import java.lang.reflect.Modifier

object ClassStringScanner {
    /** The values of the String constants that the named class declares (only the static ones when staticOnly). */
    @JvmStatic
    fun getStringsInClass(className: String, staticOnly: Boolean): List<String> {
        val type = Class.forName(className)
        val instance = runCatching { type.getDeclaredField("INSTANCE").get(null) }.getOrNull()
        return type.declaredFields
            .filter { it.type == String::class.java && (!staticOnly || Modifier.isStatic(it.modifiers)) }
            .mapNotNull { it.isAccessible = true; it.get(instance) as String? }
    }
}

object ZoneTypeChecker {
    @JvmStatic fun isAlphaZone(zoneType: String?): Boolean = "alpha".equals(zoneType, ignoreCase = true)
    @JvmStatic fun isBetaZone(zoneType: String?): Boolean = "beta".equals(zoneType, ignoreCase = true)
}
