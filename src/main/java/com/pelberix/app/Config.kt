package com.pelberix.app

/** Datos centrales del portal: emisoras, programación y secciones. */
object Config {

    /**
     * These and TV_NAME stay const because programs reads TV_NAME before it is declared. A const
     * is inlined at compile time, while a plain val would still be null at that point during
     * object initialization.
     */
    const val BASICA = "Super Radio FM"
    /**
     * Programs name this constant in their on list to mark shows that air on the Plus signal. The
     * second station in radios takes it as its name.
     */
    const val PLUS = "Super Radio FM Plus"

    /** URL base de la página web oficial. */
    const val WEB_BASE = "https://portal.example/"

    // URLs de las emisoras.
    val radios = listOf(
        Station(
            BASICA,
            "La emisora principal de la cadena. Éxitos del momento, " +
                    "formato crossover, programas en directo e información.",
            "https://stream1.example/proxy/estacion1?mp=/1",
            "Transmisión 24/7",
            R.drawable.radio_basica,
            "Tu emisora favorita, la básica de la S.C.I.",
        ),
        Station(
            PLUS,
            "La alternativa sonora de la S.C.I. Lo mejor del rock clásico, " +
                    "música alternativa y bloques especiales.",
            "https://stream2.example/proxy/estacion2?mp=/1",
            "Señal en Vivo",
            R.drawable.radio_plus,
            "La señal Plus de la S.C.I.",
        ),
    )

    // Programación: cada programa indica en qué señales se emite.
    val programs = listOf(
        Program(
            "Día Feriado",
            "Podcast de Satélite Radio Chile, en retransmisión.",
            "12:00 p. m. a 2:00 p. m.",
            listOf(BASICA),
        ),
        Program(
            "Rock Night",
            "Especial de rock de la señal Plus para cerrar la semana.",
            "Los viernes, de 6:00 p. m. a 8:00 p. m.",
            listOf(PLUS),
        ),
        Program(
            "Super Radio FM Noticias",
            "El noticiero central con el resumen de los principales hechos " +
                    "locales, actualidad y cobertura periodística.",
            "12:30 p. m. a 1:00 p. m. y 7:00 p. m. a 7:30 p. m.",
            listOf(BASICA, Config.TV_NAME),
        ),
    )

    // Secciones del menú: cada una abre la página correspondiente del sitio web.
    val sections = listOf(
        Section("📰 Noticias", "index.html#noticias", "Lo último de Pereira y la región."),
        Section("📻 Sintoniza", "sintoniza.html", "Frecuencias y formas de escucharnos."),
        Section("💬 Contacto", "contacto.html", "Escríbenos o llama a la emisora."),
        Section("🌐 Redes Sociales", "redes-sociales.html", "Síguenos en nuestras redes."),
        Section("📢 Publicidad", "publicidad.html", "Anuncia tu marca con la S.C.I."),
        Section("♥ Donaciones", "donaciones.html", "Apoya a la radio comunitaria."),
    )

    // Televisión en vivo.
    const val TV_NAME = "S.C.I. Televisión"
    /**
     * HLS playlist address for the live TV stream, unlike the radios' audio stream URLs.
     */
    const val TV_URL = "https://tv.example/hls/stream.m3u8"
    /**
     * Joining two string literals still gives a compile-time constant, so this can stay const.
     */
    const val TV_DESC = "Canal audiovisual en vivo con programación propia, eventos, " +
            "entrevistas y transmisiones especiales."
}
