/*
 * Shared colour constants for the Compose UI, each written as 0xAARRGGBB with the alpha byte
 * first.
 */
package es.briladex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * BrilaDex design palette.
 */
object LionColors {
        val Accent = Color(0xFF37C5E9)
        val Teal = Color(0xFF125D73)
        /**
         * Alpha 0xCC is 204/255, about 80% opaque.
         */
        val Panel = Color(0xCC1B2430)
        val PanelDark = Color(0xE6000000)
        /**
         * White at alpha 0x33, about 20% opaque.
         */
        val Divider = Color(0x33FFFFFF)
        val TextDim = Color(0xFFB0B8C4)
        val Control = Color(0xFF126981)
        val Green = Color(0xFF1ED760)
        val Background = Color(0xFF090F14)
        val Surface = Color(0xFF17232D)
    }
