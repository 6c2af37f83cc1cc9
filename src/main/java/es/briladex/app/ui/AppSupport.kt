/*
 * Renders a support panel with two separate flows: an update button that moves through check,
 * download and install based on the remembered release and download state, and a feedback form
 * that sends the chosen kind, trimmed text, username and a device summary. Each flow runs in a
 * coroutine from the composition scope and sets a busy flag that disables its controls. Each flow
 * also reports its outcome through its own message string, shown below it. Cancellation is
 * rethrown so the work ends with the scope, other exceptions become a retry message, and the busy
 * flag is cleared in finally.
 */
package es.briladex.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import es.briladex.app.BuildConfig
import es.briladex.app.data.AppRelease
import es.briladex.app.data.LionSupport
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AppSupport(username: String) {
    val context = LocalContext.current
    val metrics = context.resources.displayMetrics
    // Built from Build fields and display metrics, for example "… · 1920 × 1080 px · 320 dpi"; the
    // same string is shown under the form and passed to send, so what the user sees matches what
    // is sent.
    val device = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} " +
        "(API ${Build.VERSION.SDK_INT}) · ${metrics.widthPixels} × ${metrics.heightPixels} px · ${metrics.densityDpi} dpi"
    val scope = rememberCoroutineScope()
    // release and download use remember rather than rememberSaveable, so a configuration change
    // resets the button to checking, while kind and text survive it.
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var download by remember { mutableStateOf<File?>(null) }
    var updateBusy by remember { mutableStateOf(false) }
    var updateMessage by remember { mutableStateOf("") }
    var kind by rememberSaveable { mutableStateOf("Error") }
    var text by rememberSaveable { mutableStateOf("") }
    var supportMessage by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Actualizaciones · BrilaDex 1.3.0", color = Color.White)
        Button(
            onClick = {
                updateBusy = true
                scope.launch {
                    try {
                        // One click does different work by state: with no release it only checks,
                        // otherwise it downloads if needed and then installs.
                        val found = release
                        if (found == null) {
                            updateMessage = "Buscando actualizaciones…"
                            val latest = LionSupport.latest()
                            // Only offer releases newer than the installed version code
                            release = latest.takeIf { it.code > BuildConfig.VERSION_CODE }
                            // A latest code no higher than the installed one leaves release null, so
                            // the button keeps offering a check; otherwise the next click downloads.
                            updateMessage = if (release == null) {
                                "Tienes la versión más reciente."
                            } else "Versión ${latest.name} disponible."
                        } else {
                            updateMessage = "Descargando y verificando…"
                            // An earlier download is reused only if its file still exists;
                            // otherwise it downloads again and stores the File, so a second click
                            // after granting permission skips the download.
                            val file = download?.takeIf(File::exists)
                                ?: LionSupport.download(context, found).also { download = it }
                            // From API 26 installing needs the per-app unknown-sources permission;
                            // without it the settings screen opens and the coroutine returns early
                            // with download already set, so the label reads Instalar on return.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                !context.packageManager.canRequestPackageInstalls()
                            ) {
                                updateMessage = "Permite la instalación desde BrilaDex, vuelve y pulsa Instalar."
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                                return@launch
                            }
                            // The authority is the package name plus ".updates" and must match a
                            // declared FileProvider; getUriForFile throws otherwise, which ends in
                            // the generic failure message.
                            val uri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.updates",
                                file
                            )
                            // The read grant lets the installer open the content URI; the install
                            // result is not observed here, so the message only asks the user to
                            // confirm.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW).setDataAndType(
                                    uri,
                                    "application/vnd.android.package-archive"
                                ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            )
                            updateMessage = "Confirma la instalación en Android."
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so that scope cancellation propagates instead of being reported
                        // as a failed update.
                        throw error
                    } catch (error: Exception) {
                        updateMessage = "No se pudo completar la actualización. Inténtalo de nuevo."
                    } finally {
                        // Also runs on the early return for the permission screen, so the button
                        // is re-enabled there too.
                        updateBusy = false
                    }
                }
            },
            enabled = !updateBusy
        ) {
            // Label follows the same state as the click: no release means check, release plus a
            // stored file means install, release alone means download.
            Text(
                when {
                    release == null -> "Buscar actualización"
                    download != null -> "Instalar"
                    else -> "Descargar actualización"
                }
            )
        }
        if (updateMessage.isNotBlank()) Text(updateMessage, color = LionColors.TextDim)

        HorizontalDivider()
        Text("Comentarios al equipo de BrilaDex", color = Color.White)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Picking a kind clears the last send result, so a stale success or limit message is
            // not shown against the new choice.
            listOf("Error", "Sugerencia").forEach { option ->
                FilterChip(
                    selected = kind == option,
                    onClick = {
                        kind = option
                        supportMessage = ""
                    },
                    label = {
                        Text(if (option == "Error") "Reportar error" else "Sugerencia")
                    },
                    enabled = !sending
                )
            }
        }
        Text("Datos que se enviarán", color = Color.White)
        Text(
            "Usuario de la lista: $username\n$device",
            color = LionColors.TextDim
        )
        Text(
            "Puedes enviar un mensaje al día por usuario (hora de Honduras).",
            color = LionColors.TextDim
        )
        OutlinedTextField(
            value = text,
            onValueChange = {
                if (it.length <= 2000) {
                    // Edits that would exceed 2000 characters are dropped whole, so a long paste
                    // leaves the field unchanged instead of being truncated.
                    text = it
                    supportMessage = ""
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending,
            label = {
                Text(
                    if (kind == "Error") {
                        "¿Qué pasó y en qué pantalla?"
                    } else "¿Qué mejorarías?"
                )
            },
            maxLines = 5,
            minLines = 2,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedLabelColor = LionColors.Accent,
                unfocusedLabelColor = LionColors.TextDim
            )
        )
        Button(
            onClick = {
                sending = true
                supportMessage = ""
                scope.launch {
                    try {
                        // The trimmed text is sent; the field is cleared only after send returns,
                        // so on any failure the typed text stays for a retry.
                        LionSupport.send(kind, text.trim(), username, device)
                        text = ""
                        supportMessage = "Comentario recibido. Gracias."
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: LionSupport.DailyLimit) {
                        // DailyLimit is caught before the general Exception so the daily-limit
                        // case gets its own message; swapping the order would hide it behind the
                        // generic one.
                        supportMessage = "Ya enviaste un mensaje hoy. Puedes volver a escribir mañana."
                    } catch (error: Exception) {
                        supportMessage = "No se pudo enviar. Tu texto sigue aquí para reintentar."
                    } finally {
                        sending = false
                    }
                }
            },
            enabled = !sending && text.trim().length >= 5
        ) {
            Text(
                when {
                    sending -> "Enviando…"
                    else -> "Enviar comentario"
                }
            )
        }
        // Shows the result of the last send or limit check; typing or switching kind clears it.
        if (supportMessage.isNotBlank()) {
            Text(supportMessage, color = LionColors.TextDim)
        }
    }
}
