/*
 * Hosts the whole Compose UI in one activity. The AppViewModel's screen value picks which
 * composable is drawn, so navigating means changing that value. Back either returns through the
 * view model or finishes the activity. The activity also lends its decor view to AppHaptics for as
 * long as it lives.
 */
package es.briladex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import es.briladex.app.ui.AppHaptics
import es.briladex.app.ui.HomeScreen
import es.briladex.app.ui.LiveCategoriesScreen
import es.briladex.app.ui.LiveListScreen
import es.briladex.app.ui.LoginScreen
import es.briladex.app.ui.MovieDetailScreen
import es.briladex.app.ui.MovieListScreen
import es.briladex.app.ui.MoviePlayerScreen
import es.briladex.app.ui.PlayerScreen
import es.briladex.app.ui.SeriesDetailScreen
import es.briladex.app.ui.SettingsScreen
import es.briladex.app.ui.SubscriptionScreen

/** Punto de entrada: muestra la pantalla de vm.screen; atrás vuelve a la anterior o sale. */
class MainActivity : ComponentActivity() {
    /**
     * Taken from viewModels(), so the same view model and its current screen survive configuration
     * changes such as rotation.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the content is composed, so the screens' haptic calls already have a view.
        AppHaptics.host = window.decorView
        setContent {
            // HomeScreen handles its own back press.
            BackHandler(vm.screen != Screen.Home) { if (!vm.back()) finish() }
            when (vm.screen) {
                Screen.Login -> LoginScreen(vm)
                Screen.Home -> HomeScreen(vm)
                Screen.LiveCategories -> LiveCategoriesScreen(vm)
                Screen.LiveList -> LiveListScreen(vm)
                Screen.Player -> PlayerScreen(vm)
                Screen.MovieList -> MovieListScreen(vm)
                // Movies and series share one list composable; the series flag tells them apart.
                Screen.SeriesList -> MovieListScreen(vm, series = true)
                Screen.MovieDetail -> MovieDetailScreen(vm)
                Screen.MoviePlayer -> MoviePlayerScreen(vm)
                Screen.SeriesDetail -> SeriesDetailScreen(vm)
                Screen.Settings -> SettingsScreen(vm)
                Screen.Subscription -> SubscriptionScreen(vm)
            }
        }
    }

    override fun onDestroy() {
        // Clears the host only while it still points at this window's view, so a host set by
        // another activity is left alone.
        if (AppHaptics.host === window.decorView) AppHaptics.host = null
        super.onDestroy()
    }
}
