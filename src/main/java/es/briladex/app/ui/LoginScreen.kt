/*
 * Renders the sign-in screen: the username, the custom-server switch and the custom URL start from
 * `vm.prefs`, the password always starts empty, and all are kept in local remembered state until a
 * login call reads them. A typed login goes through one `login` lambda that picks the server and
 * skips the call while `vm.loginLoading` is true. A saved-profile button calls `vm.login` straight
 * with that profile's stored values. `BoxWithConstraints` switches between a side-by-side brand
 * and form at 650dp or wider and a single panel below that. `LoginField` wraps `OutlinedTextField`
 * so that the hardware Enter key and the soft keyboard action both run the field's `onEnter`.
 */
package es.briladex.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.briladex.app.AppViewModel
import es.briladex.app.data.DEFAULT_SERVER

@Composable
fun LoginScreen(vm: AppViewModel) {
    // `remember` has no keys, so these seeds are read from prefs only on first composition; later
    // prefs changes do not reach these fields.
    var user by remember { mutableStateOf(vm.prefs.username) }
    var pass by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    var custom by remember { mutableStateOf(vm.prefs.useCustomServer) }
    var customUrl by remember { mutableStateOf(vm.prefs.customServer) }
    // A snapshot of the saved profiles; it is re-read only after a profile is forgotten below.
    var profiles by remember { mutableStateOf(vm.prefs.profiles()) }
    // Attached to the password field through `focusRequester`, so the username field's Enter can
    // move focus there.
    val passFocus = remember { FocusRequester() }
    // The guard stops repeated Enter presses from starting a second login while one runs. With
    // `custom` false, `DEFAULT_SERVER` is sent even if `customUrl` still holds text from an
    // earlier toggle.
    val login = {
        if (!vm.loginLoading) {
            vm.login(if (custom) customUrl else DEFAULT_SERVER, user, pass, custom)
        }
    }
    // The same shape is given to both background and border so their outlines match.
    val panel = RoundedCornerShape(20.dp)

    // `imePadding` shrinks the box by the keyboard height, and the centred content moves up with
    // it.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(
            Brush.linearGradient(listOf(Color(0xFF10343D), Color(0xFF101D2B), Color(0xFF090F18)))
        ).imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // For example, a 411dp-wide phone gets the single-panel layout, and an 800dp tablet gets
        // brand and form side by side.
        val wideLogin = maxWidth >= 650.dp
        Row(
            modifier = Modifier.widthIn(max = 1_020.dp).fillMaxWidth().padding(horizontal = if (wideLogin) 36.dp else 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (wideLogin) {
                // `weight(1f)` gives the brand all the row width the form panel does not take.
                Box(Modifier.weight(1f).padding(24.dp), contentAlignment = Alignment.Center) {
                    LoginBrand(compact = false)
                }
                Spacer(Modifier.width(20.dp))
            }
            // Background and border come before `verticalScroll`, so the panel frame stays put
            // while the content scrolls; the padding after it scrolls with the content.
            Column(
                modifier = Modifier
                    .widthIn(max = 400.dp).fillMaxWidth().padding(vertical = 10.dp)
                    .background(Color(0xFF131D2B), panel)
                    .border(1.dp, Color(0xFF344552), panel)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // In narrow mode the brand moves to the top of the panel in its compact size.
                if (!wideLogin) LoginBrand(compact = true, Modifier.align(Alignment.CenterHorizontally))

                // The whole saved-profiles section, divider included, is left out when no profiles
                // exist.
                if (profiles.isNotEmpty()) {
                    Text("Perfiles guardados", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    profiles.forEach { p ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Skips the `login` lambda and the typed fields; the button's
                            // `enabled` flag is the only thing blocking a second call while
                            // loading.
                            OutlinedButton(
                                onClick = {
                                    AppHaptics.view(p.label)
                                    vm.login(p.server, p.user, p.password, p.custom)
                                },
                                modifier = Modifier.weight(1f), enabled = !vm.loginLoading,
                            ) {
                                Column(horizontalAlignment = Alignment.Start) {
                                    Text(p.label, maxLines = 1)
                                }
                            }
                            // Reassigning `profiles` from prefs is what makes the deleted row
                            // disappear, because the list is local state.
                            TextButton(
                                onClick = {
                                    AppHaptics.tap()
                                    vm.prefs.forgetProfile(p)
                                    profiles = vm.prefs.profiles()
                                },
                                enabled = !vm.loginLoading,
                            ) { Icon(Icons.Outlined.DeleteOutline, null) }
                        }
                    }
                    HorizontalDivider()
                }
                Text("Iniciar sesión", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // On this field Enter or the soft Next action moves focus to the password field
                // and does not log in.
                LoginField(user, { user = it }, "Usuario", icon = Icons.Outlined.Person) { passFocus.requestFocus() }
                // Uses `ImeAction.Done`, and its `onEnter` is the guarded `login` lambda, so
                // finishing the password submits.
                LoginField(
                    value = pass,
                    change = { pass = it },
                    label = "Contraseña",
                    modifier = Modifier.focusRequester(passFocus),
                    icon = Icons.Outlined.Lock,
                    kb = KeyboardType.Password,
                    action = ImeAction.Done,
                    visual = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                    trailing = {
                        IconButton(onClick = { showPass = !showPass }) {
                            // The icon shows what tapping will do: a crossed eye while the
                            // password is visible.
                            Icon(if (showPass) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, null)
                        }
                    },
                    onEnter = login,
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Servidor personalizado", color = Color(0xFFD2DCE4), fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The switch only changes local state here; the flag is handed to `vm.login`
                    // with each typed login.
                    Switch(checked = custom, onCheckedChange = { custom = it }, colors = SwitchDefaults.colors(checkedTrackColor = LionColors.Teal))
                }
                // `customUrl` keeps its text while this field is hidden, so switching back
                // restores it.
                if (custom) LoginField(customUrl, { customUrl = it }, "URL del servidor", kb = KeyboardType.Uri, action = ImeAction.Done, onEnter = login)
                // The error text appears only while `vm.loginError` is non-null.
                vm.loginError?.let { Text(it, color = Color(0xFFFFB4AB), fontSize = 14.sp) }
                Button(
                    onClick = login, modifier = Modifier.fillMaxWidth().height(46.dp),
                    enabled = !vm.loginLoading, shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LionColors.Accent,
                        contentColor = Color(0xFF061820),
                    ),
                ) {
                    // While loading, the button shows a spinner and "Conectando…" in place of its
                    // label.
                    if (vm.loginLoading) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp), color = Color.White)
                        Spacer(Modifier.width(10.dp))
                        Text("Conectando…")
                    } else Text("Acceder", fontSize = 16.sp)
                }
            }
        }
    }
}

/**
 * `compact` picks the smaller sizes, 19sp text and a 54dp logo, in place of 26sp and 124dp.
 */
@Composable
private fun LoginBrand(compact: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("NovaTV", color = Color.White, fontSize = if (compact) 19.sp else 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        LionLogo(size = if (compact) 54.dp else 124.dp)
        Spacer(Modifier.height(8.dp))
        Text("Prueba nuestro servicio gratis", color = Color.White, fontSize = 16.sp)
        // `Uri.encode` percent-encodes the preset message so it stays a single query value. If no
        // installed app handles `ACTION_VIEW` for the link, the `ActivityNotFoundException` is
        // caught and a toast gives the contact in text form.
        TextButton(onClick = {
            val uri = Uri.parse("https://wa.me/50455550100?text=" + Uri.encode("Hola, quiero probar gratis el servicio de NovaTV."))
            try { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "Contacta por WhatsApp al +504 5555-0100", Toast.LENGTH_LONG).show()
            }
        }) { Text("Registrar un servicio", fontWeight = FontWeight.SemiBold) }
    }
}

/**
 * `onEnter` is required; `action` defaults to `ImeAction.Next`, and `kb` and `visual` set keyboard
 * type and masking.
 */
@Composable
private fun LoginField(
    value: String, change: (String) -> Unit, label: String, modifier: Modifier = Modifier,
    icon: ImageVector? = null, kb: KeyboardType = KeyboardType.Text, action: ImeAction = ImeAction.Next,
    visual: VisualTransformation = VisualTransformation.None, trailing: (@Composable () -> Unit)? = null,
    onEnter: () -> Unit,
) {
    // `singleLine` together with the Enter interception below keeps a newline from ever being
    // inserted.
    OutlinedTextField(
        value = value, onValueChange = change,
        modifier = modifier.fillMaxWidth().onPreviewKeyEvent { e ->
            // Enter y Enter del teclado numérico se consumen aquí y disparan onEnter al soltar la tecla.
            val k = e.nativeKeyEvent
            // Returning true for both key down and key up keeps the text field from handling Enter
            // itself; every other key returns false and reaches the field as usual.
            if (k.keyCode == KeyEvent.KEYCODE_ENTER || k.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Firing only on an uncancelled key up runs `onEnter` once per press, even though
                // key down is also consumed.
                if (k.action == KeyEvent.ACTION_UP && !k.isCanceled) onEnter()
                true
            } else false
        },
        label = { Text(label) },
        leadingIcon = icon?.let { { Icon(it, null) } }, trailingIcon = trailing, visualTransformation = visual,
        keyboardOptions = KeyboardOptions(keyboardType = kb, imeAction = action),
        keyboardActions = KeyboardActions(onNext = { onEnter() }, onDone = { onEnter() }),
        singleLine = true, shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = LionColors.Accent,
            focusedBorderColor = LionColors.Accent,
            unfocusedBorderColor = Color(0xFF526272),
            focusedLeadingIconColor = LionColors.Accent,
            unfocusedLeadingIconColor = Color(0xFFABBFCA),
            focusedTrailingIconColor = Color.White,
            unfocusedTrailingIconColor = Color(0xFFABBFCA),
            focusedLabelColor = LionColors.Accent,
            unfocusedLabelColor = Color(0xFFCAD5DC),
        ),
    )
}
