package com.pelberix.app

/** Pantallas de la navegación interna. */
sealed class Screen {
    /**
     * Home and Tv take no arguments and are singletons. Radio and Web carry their data.
     */
    object Home : Screen()
    data class Radio(val station: Station) : Screen()
    object Tv : Screen()
    data class Web(val title: String, val url: String) : Screen()
}
