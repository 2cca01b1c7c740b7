/*
 * Describes one radio signal; logo holds a drawable resource id like R.drawable.radio_plus.
 */
package com.pelberix.app

data class Station(val name: String, val desc: String, val url: String, val tag: String,
                   val logo: Int, val subtitle: String)
