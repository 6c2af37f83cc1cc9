package es.briladex.app.ui

import android.view.HapticFeedbackConstants
import android.view.View

/** Respuesta háptica de los botones; MainActivity fija la vista que vibra. */
object AppHaptics {
    var host: View? = null

    /** Confirma la elección de [label] y la anuncia a la accesibilidad. */
    fun view(label: String) {
        host?.run { performHapticFeedback(HapticFeedbackConstants.CONFIRM); announceForAccessibility(label) }
    }

    fun tap() {
        host?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}
