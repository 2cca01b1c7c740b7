package com.pelberix.app

/** Sección del menú del portal: etiqueta del botón y página del sitio web. */
data class Section(val label: String, val page: String)
