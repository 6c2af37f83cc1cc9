/*
 * Builds the settings screen as four tabs: server and stream format, cache maintenance and
 * history, parental control, and help. The selected tab index drives a `when` that swaps the
 * scrollable body, while `format` and `pinDialog` are local state held alongside the view model.
 * Stream format and history changes are written straight to `vm.prefs` as the user taps. Turning
 * adult content on always goes through `ParentalPinDialog`, which reports success back through
 * `vm.enableAdult`. `Title` is a small header helper shared by the tabs.
 */
package es.briladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.briladex.app.AppViewModel

@Composable
fun SettingsScreen(vm: AppViewModel) {
    // Values 0 to 3 follow the label order at the tab row. `rememberSaveable` keeps the chosen tab
    // across configuration changes, while `format` and `pinDialog` use plain `remember` and reset.
    var tab by rememberSaveable { mutableStateOf(0) }
    // Seeded once from prefs, so a change made to `vm.prefs.streamFormat` elsewhere is not
    // reflected here until this composable leaves composition.
    var format by remember { mutableStateOf(vm.prefs.streamFormat) }
    var pinDialog by remember { mutableStateOf(false) }

    // The dialog's only way to close is this callback clearing the flag, on cancel, outside tap or
    // a successful PIN.
    if (pinDialog) ParentalPinDialog(vm) { pinDialog = false }

    LionBackground {
        Column(Modifier.fillMaxSize()) {
            SectionHeader("Configuración", onBack = { vm.back() })
            Row(Modifier.fillMaxWidth().padding(horizontal = 60.dp)) {
                // The index `i` is what the `when` below switches on, so reordering these labels
                // also requires reordering its branches.
                listOf("Principal", "Caché", "Control parental", "Ayuda").forEachIndexed { i, label ->
                    Tab(
                        selected = tab == i,
                        onClick = { tab = i },
                        modifier = Modifier.weight(1f).background(
                            if (tab == i) LionColors.Teal else LionColors.PanelDark
                        ),
                        text = { Text(label, color = Color.White) },
                    )
                }
            }
            Column(
                Modifier.padding(horizontal = 60.dp).fillMaxWidth()
                    .background(Color(0x99303C4A)).verticalScroll(rememberScrollState())
                    .padding(horizontal = 40.dp, vertical = 16.dp)
            ) {
                when (tab) {
                    0 -> {
                        Title("Servidor")
                        Text(vm.prefs.server, color = LionColors.TextDim, fontSize = 14.sp)
                        Spacer(Modifier.height(16.dp))
                        Title("Formato de transmisión")
                        // Each pair is the stored value and its label; only the first element is
                        // ever written to prefs.
                        listOf("ts" to "MPEG-TS (.ts) - Recomendado", "m3u8" to "HLS (.m3u8)").forEach { (v, label) ->
                            Row(
                                Modifier.fillMaxWidth().clickable { format = v; vm.prefs.streamFormat = v },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(format == v, { format = v; vm.prefs.streamFormat = v },
                                    colors = RadioButtonDefaults.colors(selectedColor = LionColors.Accent))
                                Text(label, color = Color.White, fontSize = 14.sp)
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Text("BrilaDex v1.3.0", color = LionColors.TextDim, fontSize = 12.sp)
                    }
                    1 -> { // Caché
                        // The boolean picks light (`false`) or intense (`true`) maintenance. Both
                        // buttons are disabled while `vm.maintaining` is true, so a second run
                        // cannot be started from this screen.
                        Button(
                            onClick = { vm.maintainCache(false) },
                            enabled = !vm.maintaining
                        ) { Text("Mantenimiento ligero de caché") }
                        Button(
                            onClick = { vm.maintainCache(true) },
                            enabled = !vm.maintaining
                        ) { Text("Mantenimiento intenso de caché") }
                        // Shown only while the view model holds a non-null message.
                        vm.maintenanceMessage?.let { Text(it, color = Color.White, fontSize = 13.sp) }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Borrar historial",
                            color = Color.White,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .background(Color(0xFF444C56))
                                .clickable { vm.history = emptyList(); vm.prefs.history = emptyList() }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        )
                    }
                    2 -> {
                        Title("Control parental")
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // Disabling needs no PIN and calls the view model directly, while
                                // enabling always opens the PIN dialog.
                                if (vm.showAdult) vm.disableAdult() else pinDialog = true
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Mostrar contenido para adultos", Modifier.weight(1f),
                                color = Color.White, fontSize = 14.sp)
                            // The switch is controlled by `vm.showAdult`, so turning it on only
                            // opens the dialog. It stays off until `enableAdult` succeeds and the
                            // view model's flag changes.
                            Switch(
                                checked = vm.showAdult,
                                onCheckedChange = { if (it) pinDialog = true else vm.disableAdult() },
                                colors = SwitchDefaults.colors(
                                    checkedTrackColor = LionColors.Teal,
                                )
                            )
                        }
                        // Tells the user whether confirming will verify an existing PIN or create
                        // the first one.
                        Text(
                            if (vm.hasParentalPin) "Protegido con PIN"
                            else "Al activarlo por primera vez se crea un PIN",
                            color = LionColors.TextDim, fontSize = 12.sp
                        )
                    }
                    3 -> AppSupport(vm.prefs.username)
                }
            }
        }
    }
}

/**
 * Uses one confirm path for both creating and verifying a PIN. The view model's boolean result
 * alone decides whether the dialog closes or shows an error. `creating` is read on each
 * recomposition and only changes the title.
 */
@Composable
private fun ParentalPinDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    val creating = !vm.hasParentalPin
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                when {
                    // Checked before calling the view model, so `enableAdult` never receives fewer
                    // than 4 digits. For example, "123" shows this message without any call.
                    pin.length < 4 -> error = "El PIN debe tener al menos 4 dígitos"
                    // A true result closes the dialog. A false result leaves it open with an
                    // error, which stays visible until the next confirm replaces or keeps it.
                    vm.enableAdult(pin) -> onDismiss()
                    else -> error = "PIN incorrecto"
                }
            }) { Text("Aceptar") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } },
        title = { Text(if (creating) "Crear PIN parental" else "Introduce el PIN", color = Color.White) },
        text = {
            Column {
                // A new value is accepted whole or not at all: it must be at most 8 characters,
                // all digits. Typing into "12" to get "12a" is rejected and the field keeps "12".
                // An empty value passes, because `all` is true on an empty string, so clearing the
                // field works.
                OutlinedTextField(pin, { v -> if (v.length <= 8 && v.all { it.isDigit() }) pin = v },
                    placeholder = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        focusedBorderColor = LionColors.Teal,
                    ))
                // Drawn under the field only after a failed confirm.
                error?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp) }
            }
        },
        containerColor = Color(0xFF1E2A36),
    )
}

/**
 * Emits a bold label and a 4 dp spacer as two siblings into the caller's Column, so it relies on
 * that Column for stacking.
 */
@Composable
private fun Title(s: String) {
    Text(s, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
}
