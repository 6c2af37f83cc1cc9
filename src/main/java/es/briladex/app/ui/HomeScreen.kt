/*
 * Builds the home screen: a top bar with logo and clock, a left column of account, settings and
 * exit icons, three equal content tiles for live TV, movies and series, and a bottom line showing
 * the account expiry. Every tile reads its loading flag, error and last-update time from the
 * shared AppViewModel and calls back into the same model for opening and reloading. One `now`
 * value is passed to all tiles, so their relative times share a reference. The exit flag is local
 * state shared by the back handler, the exit icon and the confirmation dialog. SimpleTile is a
 * generic tile whose enabled look depends only on whether a click handler is given.
 */
package es.briladex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Theaters
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.briladex.app.AppViewModel
import es.briladex.app.data.LiveStatus

@Composable
fun HomeScreen(vm: AppViewModel) {
    // Set by the back button or the exit icon. Cleared by dismissing, cancelling or confirming the
    // dialog, and it alone decides whether the dialog is shown.
    val confirmExitState = remember { mutableStateOf(false) }
    var confirmExit by confirmExitState
    // Taken once here and handed to every tile, so all "last update" texts are measured against
    // the same instant.
    val now = rememberNow()
    LionBackground {
        Column(Modifier.fillMaxSize()) {
            // ---- barra superior ----
            Row(
                Modifier.fillMaxWidth().height(86.dp).padding(horizontal = 28.dp),
                Arrangement.Start, Alignment.CenterVertically,
            ) {
                LionLogo(38.dp)
                Spacer(Modifier.weight(1f))
                ClockText(13, 13)
            }

            // weight(1f) gives this row all the height left after the fixed 86dp top bar and the
            // 58dp expiry line.
            Row(Modifier.weight(1f).fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                // ---- barra lateral izquierda ----
                Column(
                    Modifier.width(96.dp).fillMaxHeight(),
                    Arrangement.Center, Alignment.CenterHorizontally,
                ) {
                    // Account and settings each push their screen through the view model.
                    SideIcon(Icons.Filled.Person, "Cuenta", HomeScreenSubscriptionClick(vm))
                    SideIcon(Icons.Filled.Settings, "Ajustes", HomeScreenSettingsClick(vm))
                    // Only raises the confirmation. Nothing is wiped until the dialog's confirm
                    // button is pressed.
                    SideIcon(Icons.AutoMirrored.Filled.Logout, "Salir") { confirmExit = true }
                }

                // The three tiles each get weight 1, so they split equally the width left after
                // the 96dp sidebar and the 28dp trailing spacer.
                LiveTile(vm, now, Modifier.weight(1f))
                CineTile(vm, now, Modifier.weight(1f))
                CineTile(vm, now, Modifier.weight(1f), series = true)
                Spacer(Modifier.width(28.dp))
            }

            // ---- información expiración (alineada a la derecha) ----
            Box(
                Modifier.fillMaxWidth().height(58.dp).padding(end = 28.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // expDate is multiplied by 1000, so it is treated as seconds and fmtDateLong
                // receives milliseconds (86400 becomes 86400000). A null userInfo or a null
                // expDate shows "Ilimitado" instead.
                val exp = vm.userInfo?.expDate
                Text(
                    "EXPIRACIÓN: " + if (exp != null) fmtDateLong(exp * 1000) else "Ilimitado",
                    color = Color.White, fontSize = 13.sp,
                )
            }
        }
    }
    // Disabled while the dialog is open, so back presses are then handled by the dialog's
    // onDismissRequest instead.
    BackHandler(enabled = !confirmExit) { confirmExit = true }
    if (confirmExit) {
        // Confirm clears the flag before calling vm.logout(). Dismiss and Cancel only clear
        // the flag.
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            icon = { Icon(Icons.AutoMirrored.Filled.Logout, null, tint = Gold) },
            title = { Text("Salir de BrilaDex") },
            text = { Text("¿Quieres cerrar la aplicación?", color = Color.White) },
            confirmButton = {
                Button(onClick = HomeScreenLogoutClick(vm, confirmExitState), colors = ButtonDefaults.buttonColors(containerColor = LionColors.Teal)) {
                    Text("Salir y borrar datos")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmExit = false }) { Text("Cancelar") }
            },
            containerColor = Color(0xFF172330),
        )
    }
}

/**
 * The outer 10dp padding spaces the icons apart. The 40dp size is the touch area, and the 9dp
 * padding applied after clickable shrinks the drawn glyph to 22dp without shrinking that area.
 */
@Composable
private fun SideIcon(icon: ImageVector, desc: String, onClick: () -> Unit) {
    Icon(
        imageVector = icon, contentDescription = desc,
        modifier = Modifier.padding(vertical = 10.dp).size(40.dp)
            .clickable(onClick = onClick).padding(9.dp),
        tint = Color.White,
    )
}

/** Baldosa EN DIRECTO con estado de actualización y botón de recarga. */
@Composable
private fun LiveTile(vm: AppViewModel, now: Long, modifier: Modifier) {
    // UPDATED -> degradado azul · en otro caso -> gris apagado
    val populated = vm.liveStatus == LiveStatus.UPDATED
    // populated and updating compare liveStatus with different values, so at most one is true. Any
    // other status gives the grey, dimmed tile with no spinner.
    val updating  = vm.liveStatus == LiveStatus.UPDATING
    val colors = when {
        populated -> listOf(Color(0xFF48BAD4), Color(0xFF2495B6), Color(0xFF18718D))
        else      -> listOf(Color(0xFF3E4650), Color(0xFF2B3138))
    }
    // When not updating, the tile is always clickable, even after an error. While updating, it
    // stays clickable only if vm.repo.streams already holds entries, so existing channels can be
    // opened during a refresh.
    Column(
        modifier.fillMaxHeight()
            .background(Brush.verticalGradient(colors))
            .clickable(enabled = !updating || vm.repo.streams.isNotEmpty()) { vm.openLive() },
        Arrangement.Top, Alignment.Start,
    ) {
        // Only the icon and title are dimmed to 0.45 when the status is not UPDATED. The footer
        // below keeps full opacity.
        Column(
            Modifier.weight(1f).fillMaxWidth().alpha(if (populated) 1f else 0.45f),
            Arrangement.Center, Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Outlined.LiveTv, null, Modifier.size(120.dp), tint = Color.White)
            Spacer(Modifier.height(28.dp))
            Text("TV EN DIRECTO", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // pie de tarjeta con estado de actualización
        Row(
            Modifier.fillMaxWidth().height(38.dp)
                .background(Color(0x40000000))
                .padding(horizontal = 8.dp),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            // An update in progress takes precedence over a stored error, and an error takes
            // precedence over the last-update time.
            val info = when {
                updating -> "Actualizando..."
                vm.liveError != null -> vm.liveError!!
                else -> "Última actualización: " + timeAgo(vm.liveLastUpdate, now)
            }
            Text(
                info, Modifier.weight(1f), Color.White, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // botón actualizar
            val spin = if (updating) {
                // The transition exists only while updating. When updating ends, this branch
                // leaves composition and the icon returns to 0°. It turns 0→360 linearly in 900 ms
                // and restarts, giving one full turn every 0.9 s.
                val inf = rememberInfiniteTransition(label = "spin")
                inf.animateFloat(
                    0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
                    label = "r",
                ).value
            } else 0f
            // Disabled during an update, so this button cannot call updateLive again while a
            // refresh is running.
            Box(
                Modifier
                    .background(Color.White, RoundedCornerShape(6.dp))
                    .clickable(enabled = !updating) { vm.updateLive() }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    Icons.Filled.Repeat, "Actualizar",
                    modifier = Modifier.size(22.dp).rotate(spin), tint = Color.Black,
                )
            }
        }
    }
}

/** Baldosa CINE o SERIES con estado de carga y botón de recarga en su pie. */
@Composable
private fun CineTile(vm: AppViewModel, now: Long, modifier: Modifier, series: Boolean = false) {
    // Series readiness depends on vm.showAdult through vm.series.ready, so that setting can change
    // whether the tile opens. Movies use vm.canOpenMovies.
    val ready   = if (series) vm.series.ready(vm.showAdult) else vm.canOpenMovies
    // The movie loading state reuses the LiveStatus values through vm.vodStatus.
    val loading = if (series) vm.series.loading else vm.vodStatus == LiveStatus.UPDATING
    // The series tile always uses its dark gradient, whatever its state. Only the movie tile
    // switches to the blue gradient when ready, though both are dimmed by alpha when not ready.
    val colors = when {
        series -> listOf(Color(0xFF172C37), Color(0xFF0C202B))
        ready  -> listOf(Color(0xFF266C83), Color(0xFF19495C), Color(0xFF102F40))
        else   -> listOf(Color(0xFF263A49), Color(0xFF17242D))
    }
    // Unlike the live tile, this tile is clickable only when ready, whether or not a load is
    // running.
    Column(
        modifier.fillMaxHeight()
            .background(Brush.verticalGradient(colors))
            .clickable(enabled = ready) { if (series) vm.openSeries() else vm.openMovies() },
        Arrangement.Top, Alignment.Start,
    ) {
        Column(
            Modifier.weight(1f).fillMaxWidth().alpha(if (ready) 1f else 0.45f),
            Arrangement.Center, Alignment.CenterHorizontally,
        ) {
            Icon(
                if (series) Icons.Filled.Movie else Icons.Outlined.Theaters,
                null, Modifier.size(120.dp), tint = Color.White,
            )
            Spacer(Modifier.height(28.dp))
            Text(
                if (series) "SERIES" else "CINE",
                color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
        }
        // footer con estado y botón de recarga
        Row(
            Modifier.fillMaxWidth().height(38.dp)
                .background(Color(0x40000000))
                .padding(horizontal = 8.dp),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            // Series cases are tried first, in the order loading, error, not ready, then last
            // update. For movies, a ready tile with no error and vodLastUpdate of 0 falls through
            // to "Sin actualizar". vm.series.error is used as a flag, whereas vodError is checked
            // for null.
            val info = when {
                series && loading -> "Cargando series\u2026"
                series && vm.series.error -> "Falló la carga. Pulsa actualizar"
                series && !ready -> "Sin series disponibles"
                series -> "Última actualización: " + timeAgo(vm.series.lastUpdate, now)
                loading -> "Cargando películas\u2026"
                vm.vodError != null -> "Falló la carga. Pulsa actualizar"
                !ready -> "Sin películas disponibles"
                vm.vodLastUpdate > 0 -> "Última actualización: " + timeAgo(vm.vodLastUpdate, now)
                else -> "Sin actualizar"
            }
            Text(
                info, Modifier.weight(1f), Color.White, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // This is the same 900 ms spinner as the live tile, under its own labels, and it runs
            // only while loading.
            val spin = if (loading) {
                val inf = rememberInfiniteTransition(label = "spin_vod")
                inf.animateFloat(
                    0f, 360f,
                    infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
                    label = "rv",
                ).value
            } else 0f
            // Reloads through vm.series.load() or vm.loadVod(), depending on the tile. It is
            // disabled while that load is running.
            Box(
                Modifier
                    .background(Color.White, RoundedCornerShape(6.dp))
                    .clickable(enabled = !loading) { if (series) vm.series.load() else vm.loadVod() }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    Icons.Filled.Repeat, if (series) "Actualizar series" else "Actualizar cine",
                    modifier = Modifier.size(22.dp).rotate(spin), tint = Color.Black,
                )
            }
        }
    }
}

/**
 * Whether onClick is null is the only enable signal. Null gives no click, 0.35 alpha and a
 * "Descargar" footer, while a handler gives full opacity and "Ver ahora".
 */
@Composable
private fun SimpleTile(
    title: String,
    icon: ImageVector,
    colors: List<Color>,
    modifier: Modifier,
    onClick: (() -> Unit)? = null,
) {
    val enabled = onClick != null
    // The onClick!! is evaluated only in the enabled branch, which requires onClick to be
    // non-null. Otherwise an empty Modifier adds no click handling.
    Column(
        modifier.fillMaxHeight()
            .background(Brush.verticalGradient(colors))
            .then(if (enabled) Modifier.clickable(onClick = onClick!!) else Modifier),
        Arrangement.Top, Alignment.Start,
    ) {
        Column(
            Modifier.weight(1f).fillMaxWidth().alpha(if (enabled) 1f else 0.35f),
            Arrangement.Center, Alignment.CenterHorizontally,
        ) {
            Icon(icon, null, Modifier.size(120.dp), tint = Color.White)
            Spacer(Modifier.height(28.dp))
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // Unlike the other tiles, this footer has no dark background and centres its content.
        Row(
            Modifier.fillMaxWidth().height(38.dp),
            Arrangement.Center, Alignment.CenterVertically,
        ) {
            if (enabled) {
                Icon(Icons.Outlined.Theaters, null, Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(4.dp))
                Text("Ver ahora", color = Color.White, fontSize = 14.sp)
            } else {
                Icon(Icons.Filled.Download, null, Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(4.dp))
                Text("Descargar", color = Color.White, fontSize = 14.sp)
            }
        }
    }
}
