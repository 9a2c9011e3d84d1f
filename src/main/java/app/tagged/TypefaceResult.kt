package app.tagged

import android.graphics.Typeface

/** A font load's outcome: status 0 with the typeface, or another status with none. */
class TypefaceResult(@JvmField val typeface: Typeface?, @JvmField val status: Int)
