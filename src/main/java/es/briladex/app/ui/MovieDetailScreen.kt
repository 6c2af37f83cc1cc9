/*
 * Renders a movie detail page from the view model's current VOD selection and its detailed info,
 * which may arrive later. The page has a left column with back navigation, title and year,
 * metadata, synopsis and play and favorite buttons, and a right box with the artwork.
 * MovieDetailScreen reads currentVod, currentVodInfo, vodInfoLoading and vodFavorites. Where the
 * detailed info has a value it is preferred, and otherwise the basic VOD record is used. User
 * actions go back through back, playVod and toggleVodFavorite. MetaChip and MetaRow are stateless
 * helpers, while MovieDescription keeps its own expand state keyed on the text.
 */
package es.briladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.briladex.app.AppViewModel

/** Vista ficha de una película: panel izquierdo con metadatos y
 *  panel derecho con la carátula. */
@Composable
fun MovieDetailScreen(vm: AppViewModel) {
    // With no selected VOD the early return leaves the composable empty, with no placeholder.
    val vod = vm.currentVod ?: return
    val info = vm.currentVodInfo
    val loading = vm.vodInfoLoading
    // Favorite status is looked up by streamId, so the heart icon below shows what vodFavorites
    // holds when this composition runs.
    val isFav = vm.vodFavorites.contains(vod.streamId)

    // The unweighted artwork box is measured first at 32% of the row width, and the weighted left
    // column gets the rest.
    Row(
        Modifier.fillMaxSize().background(LionColors.Background),
        Arrangement.Start,
        Alignment.Top,
    ) {
        // Panel izquierdo (ocupa todo el alto): cabecera, sinopsis/metadatos
        // (peso 1, elástico) y botones de acción fijos (reproducir y ❤ juntos).
        Column(
            Modifier.weight(1f).fillMaxHeight().padding(horizontal = 20.dp, vertical = 12.dp),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // Cabecera compacta: botón atrás, título y año.
            Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
                CircleButton(Icons.AutoMirrored.Filled.ArrowBack) { vm.back() }
                Spacer(Modifier.width(16.dp))
                // The first four characters of releaseDate are used only if they parse as an
                // integer from 1900 to 2099. For example, "2014-05-02" gives "2014", while "n/a"
                // or "0000-01-01" fall back to vod.year.
                val y = (info?.releaseDate?.take(4)?.takeIf { it.toIntOrNull() in 1900..2099 })
                    ?: vod.year
                // Blank parts are dropped before joining, so a missing year leaves just the title
                // with no trailing spaces.
                Text(
                    listOf(vod.displayTitle, y).filter { it.isNotBlank() }.joinToString("   "),
                    Modifier.weight(1f), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Spacer(Modifier.height(8.dp))

            // Zona elástica: sinopsis y metadatos juntos arriba; el sobrante
            // de altura queda por debajo (los botones ya están anclados abajo).
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                // The spinner shows only while loading and before any info exists. If info is
                // already present during a reload, the old metadata stays visible. If loading has
                // finished and info is still null, this area stays empty.
                if (loading && info == null) {
                    Box(Modifier.fillMaxWidth().height(120.dp), Alignment.Center) {
                        CircularProgressIndicator(color = LionColors.Accent)
                    }
                } else if (info != null) {
                    // Duración y valoración juntas en una fila; debajo, el resto
                    // de metadatos y la sinopsis.
                    Row(
                        Modifier,
                        Arrangement.spacedBy(10.dp),
                        Alignment.Top,
                    ) {
                        // Zero or negative values are hidden, so a record with no duration or
                        // rating shows no chip for it.
                        if (info.durationMin > 0) MetaChip("${info.durationMin} min")
                        // The rating is rounded to one decimal, so 7.25 becomes 7.3. The separator
                        // follows the default locale, which means a Spanish locale prints "7,3".
                        if (info.rating > 0f) MetaChip("★ ${"%.1f".format(info.rating)}")
                    }
                    Spacer(Modifier.height(5.dp))
                    // Each metadata row appears only for a non-blank value, so sparse records
                    // simply show fewer rows.
                    if (info.genre.isNotBlank()) MetaRow("Género", info.genre)
                    if (info.director.isNotBlank()) MetaRow("Director", info.director)
                    if (info.cast.isNotBlank()) MetaRow("Reparto", info.cast)
                    if (info.description.isNotBlank()) {
                        Spacer(Modifier.height(5.dp))
                        // MovieDescription fills the remaining height of the weighted column,
                        // which is why it is placed last here.
                        MovieDescription(info.description)
                    }
                }
            }

            // Because the column above has weight 1, this gap and the button row stay pinned to
            // the bottom of the panel.
            Spacer(Modifier.height(6.dp))

            // Botón primario + corazón, anclados abajo del todo.
            Row(Modifier, Arrangement.spacedBy(16.dp), Alignment.CenterVertically) {
                // The extension is chosen in order: a non-blank value from info, then the VOD's
                // own, then "mp4". For example, a blank info value with a VOD value of "mkv" gives
                // "mkv".
                val ext = info?.containerExtension?.ifBlank { null } ?: vod.containerExtension.ifBlank { "mp4" }
                // Clipping comes before background and clickable, so both the fill and the touch
                // ripple follow the pill shape.
                Box(
                    Modifier.height(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(LionColors.Accent)
                        .clickable { vm.playVod(vod, ext) }
                        .padding(horizontal = 24.dp),
                    Alignment.Center,
                ) {
                    Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.PlayArrow,
                            null,
                            Modifier.size(20.dp),
                            tint = Color.White,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("Reproducir", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                // The 44dp square clipped with a 22dp radius makes a circle the same height as the
                // play pill.
                Box(
                    Modifier.size(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(LionColors.Control)
                        .clickable { vm.toggleVodFavorite(vod) },
                    Alignment.Center,
                ) {
                    // The icon is filled or outlined depending on isFav as read at the top of this
                    // composition.
                    Icon(
                        if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        null,
                        Modifier.size(22.dp),
                        tint = Color.White,
                    )
                }
            }
        }

        // Carátula ocupando toda la altura disponible, a la derecha.
        Box(
            Modifier.fillMaxWidth(0.32f).fillMaxHeight().background(Color(0xFF101920)),
            Alignment.TopStart,
        ) {
            // The artwork URL prefers vod.icon and falls back to the icon from the detailed info
            // when that is blank.
            CatalogArtwork(
                vod.icon.ifBlank { info?.icon.orEmpty() },
                vod.displayTitle,
                Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * This is a rounded dark label used for the duration and rating values.
 */
@Composable
private fun MetaChip(text: String) {
    Text(
        text,
        Modifier
            .background(Color(0xFF283641), RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 13.sp,
    )
}

/** Descripción (sinopsis) con un "Ver más"/"Ver menos" que la expande —
 *  ocupando sobre todo el espacio disponible arriba al estar expandida—
 *  o la colapsa en poco alto. El botón solo aparece si el texto desborda. */
@Composable
fun MovieDescription(description: String) {
    // Both states are keyed on description, so showing a different movie resets the synopsis to
    // collapsed and re-measures whether it overflows.
    var expanded by remember(description) { mutableStateOf(false) }
    var canExpand by remember(description) { mutableStateOf(false) }
    // The weighted box takes all height not used by the toggle link, so expanded text can scroll
    // within it.
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // Ancla el texto ARRIBA del tramo elástico (y ocupa todo el alto
        // disponible al estar expandido, para que sea scrollable).
        Box(Modifier.weight(1f), Alignment.TopStart) {
            // Vertical scrolling is attached only while expanded, because collapsed text is capped
            // at two lines.
            Text(
                description,
                Modifier.then(
                    if (expanded) Modifier.verticalScroll(rememberScrollState())
                    else Modifier,
                ),
                color = Color.LightGray,
                fontSize = 14.sp,
                lineHeight = 18.sp,
                maxLines = if (expanded) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { if (!expanded) canExpand = it.hasVisualOverflow },
            )
        }
        // The link appears when the collapsed text was clipped at two lines, or while expanded so
        // the text can be collapsed.
        if (canExpand || expanded) {
            Text(
                if (expanded) "Ver menos" else "Ver más",
                Modifier.clickable { expanded = !expanded }.padding(vertical = 2.dp),
                color = LionColors.Accent,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The label is shown in grey and followed by a colon.
 */
@Composable
fun MetaRow(label: String, value: String) {
    Row(Modifier.padding(vertical = 3.dp), Arrangement.Start, Alignment.Top) {
        Text(
            "$label: ",
            color = Color(0xFF888888),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The value is kept to a single line with an ellipsis, so a long cast list cannot push the
        // buttons down.
        Text(
            value,
            color = Color(0xFFDDDDDD),
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
