package es.briladex.app

/** Pantallas de la app; AppViewModel.backStack guarda la navegación. */
enum class Screen {
    Login, Home, LiveCategories, LiveList, Player, MovieList, MovieDetail, MoviePlayer,
    SeriesList, SeriesDetail, Settings, Subscription,
}
