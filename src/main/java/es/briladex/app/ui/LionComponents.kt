/*
 * Small pieces shared by the screens: the app background, the logo, the section header with its
 * back arrow, the clock and the relative/long date texts, the catalogue artwork with its title
 * fallback, and the sort dialog over SortModes.labels.
 */
package es.briladex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import es.briladex.app.R
import es.briladex.app.data.SortModes
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dorado de los iconos destacados. */
val Gold = Color(0xFFE6B84C)

/** Fondo de pantalla completa; el contenido va en un BoxScope. */
@Composable
fun LionBackground(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(LionColors.Surface, LionColors.Background))),
        content = content,
    )
}

/** Logo de la app (R.drawable.logo) con el tamaño dado. */
@Composable
fun LionLogo(size: Dp, modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.logo), null, modifier.size(size), contentScale = ContentScale.Fit)
}

/** Cabecera de sección: flecha atrás, título y, a la derecha, el contenido opcional. */
@Composable
fun SectionHeader(title: String, onBack: () -> Unit) = SectionHeader(title, onBack) {}

@Composable
fun SectionHeader(title: String, onBack: () -> Unit, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Color.White)
        }
        Text(
            title, Modifier.weight(1f).padding(start = 8.dp), Color.White, fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        trailing()
    }
}

/** Hora actual en milisegundos, refrescada cada 30 s. */
@Composable
fun rememberNow(): Long = produceState(System.currentTimeMillis()) {
    while (true) {
        delay(30_000)
        value = System.currentTimeMillis()
    }
}.value

/** Reloj HH:mm (tamaño timeSize sp) con la fecha corta debajo (tamaño dateSize sp). */
@Composable
fun ClockText(timeSize: Int, dateSize: Int) {
    val now = Date(rememberNow())
    Column(horizontalAlignment = Alignment.End) {
        Text(SimpleDateFormat("HH:mm", Locale("es")).format(now), color = Color.White, fontSize = timeSize.sp, fontWeight = FontWeight.SemiBold)
        Text(SimpleDateFormat("EEE, d MMM", Locale("es")).format(now), color = LionColors.TextDim, fontSize = dateSize.sp)
    }
}

/** Tiempo relativo entre dos instantes en milisegundos: "hace 5 min". */
fun timeAgo(then: Long, now: Long): String {
    val min = (now - then) / 60_000
    return when {
        then <= 0L -> "nunca"
        min < 1 -> "hace un momento"
        min < 60 -> "hace $min min"
        min < 24 * 60 -> "hace ${min / 60} h"
        min < 2 * 24 * 60 -> "hace 1 día"
        else -> "hace ${min / (24 * 60)} días"
    }
}

/** Fecha larga en español: "16 de diciembre de 2026". */
fun fmtDateLong(millis: Long): String =
    SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("es")).format(Date(millis))

/** Carátula del catálogo; sin imagen (o si falla) muestra el título. */
@Composable
fun CatalogArtwork(coverUrl: String?, title: String, modifier: Modifier = Modifier) {
    // Keyed on the URL, like the channel logos: a blank one starts as failed, a load error flips it.
    var failed by remember(coverUrl) { mutableStateOf(coverUrl.isNullOrBlank()) }
    Box(modifier.background(LionColors.Surface), contentAlignment = Alignment.Center) {
        if (failed) Text(
            title, Modifier.padding(8.dp), LionColors.TextDim, fontSize = 13.sp,
            textAlign = TextAlign.Center, maxLines = 4, overflow = TextOverflow.Ellipsis,
        )
        else AsyncImage(
            model = coverUrl, contentDescription = title, modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop, onError = { failed = true },
        )
    }
}

/** Diálogo de orden: una fila seleccionable por cada SortModes.labels; current es el modo actual. */
@Composable
fun SortDialog(current: Int, onDismiss: () -> Unit, onSelect: (Int) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ordenar") },
        text = {
            Column {
                SortModes.labels.forEachIndexed { mode, label ->
                    Row(
                        Modifier.fillMaxWidth().selectable(mode == current) { onSelect(mode) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(mode == current, null, colors = RadioButtonDefaults.colors(selectedColor = LionColors.Accent))
                        Text(label, Modifier.padding(start = 8.dp), Color.White)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        containerColor = Color(0xFF172330),
    )
}
