package com.pelberix.app

/** Sección del menú del portal: etiqueta del botón, página del sitio web y su descripción. */
data class Section(val label: String, val page: String, val desc: String) {
    /** El emoji con que empieza la etiqueta. */
    val icon: String get() = label.substringBefore(' ')
}
