/*
 * Shows the signed-in user's subscription details, read once from the view model's userInfo, as
 * label/value rows inside a translucent box below a header whose back action calls vm.back(). Each
 * row goes through InfoRow. Every field has its own placeholder for when it or the whole info is
 * missing.
 */
package es.briladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.briladex.app.AppViewModel
import es.briladex.app.data.UserInfo

@Composable
fun SubscriptionScreen(vm: AppViewModel) {
    // info may be null, and then every row shows its fallback instead of failing.
    val info = vm.userInfo
    LionBackground {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            SectionHeader("Mi suscripción") { vm.back() }

            // Caja translúcida con margen lateral.
            Column(
                Modifier.padding(horizontal = 60.dp).fillMaxWidth()
                    .background(Color(0x99303C4A))
                    .padding(horizontal = 72.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                InfoRow("Usuario:") { Value(info?.username ?: "-") }
                InfoRow("Estado:") {
                    // The ignore-case equals also accepts a null receiver, and returns false for
                    // it, so missing info gives the red badge rather than the green one.
                    val active = info?.status.equals("Active", true)
                    // Lowercasing makes "ACTIVE" and "Active" both map to "Activa". A null or
                    // unlisted status shows "Sin información".
                    val label = when (info?.status?.lowercase()) {
                        "active" -> "Activa"; "expired" -> "Vencida"; "banned" -> "Bloqueada"; "disabled" -> "Desactivada"; else -> "Sin información"
                    }
                    Text(label, Modifier.background(if (active) LionColors.Green else Color(0xFFB00020)).padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color.White, fontSize = 15.sp)
                }
                // The timestamp is multiplied by 1000 before formatting. A null expiry reads as
                // "Ilimitado", not "-".
                InfoRow("Vencimiento:") { Value(info?.expDate?.let { fmtDateLong(it * 1000) } ?: "Ilimitado") }
                InfoRow("Prueba:") { Value(if (info?.isTrial == true) "Sí" else "No") }
                // The active-connection count falls back to "0", while the maximum count below
                // falls back to "-".
                InfoRow("Conexiones:") { Value(info?.activeCons ?: "0") }
                InfoRow("Fecha de alta:") { Value(info?.createdAt?.let { fmtDateLong(it * 1000) } ?: "-") }
                InfoRow("Conexiones Máximas:") { Value(info?.maxConnections ?: "-") }
            }
        }
    }
}

@Composable private fun Value(s: String) = Text(s, color = Color.White, fontSize = 15.sp)

/**
 * Label and value each take weight 1f, so every value starts at the row's midpoint whatever the
 * label length.
 */
@Composable private fun InfoRow(label: String, value: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { value() }
    }
}
