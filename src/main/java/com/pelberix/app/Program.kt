/*
 * Describes one show; on names the signals airing it, such as Config.PLUS.
 */
package com.pelberix.app

data class Program(val name: String, val info: String, val schedule: String, val on: List<String>)
