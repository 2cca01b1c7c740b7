/*
 * Robolectric tests that run MainActivity's Compose UI against a real PlaybackService and then
 * check both the screen and the service's player. The host rule creates the service and registers
 * its binder before the compose rule launches the activity, so the activity's controller connects
 * to that same service instance. Tests reach screens through the helpers below, which click by
 * visible text and scroll first when needed. They then read the session's player or the shadowed
 * system services. waitFor advances Robolectric's clock so the players' delayed work actually
 * runs.
 */
package com.pelberix.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class AppTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Assigned in host.before for every test, because JUnit builds a fresh AppTest per test;
     * reading it earlier throws.
     */
    private lateinit var service: ServiceController<PlaybackService>

    /** Does the host's part: binds App()'s MediaController to a real PlaybackService. */
    private val host = object : ExternalResource() {
        override fun before() {
            // create() runs the service's onCreate, so its session exists before any controller
            // binds.
            service = Robolectric.buildService(PlaybackService::class.java).create()
            // Any bindService for this component now receives this binder, so the activity talks
            // to the instance the tests inspect instead of one Robolectric would make.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
            )
        }

        override fun after() {
            // destroy() runs the service's onDestroy after the activity has already been torn down
            // by the inner rule.
            service.destroy()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * host wraps compose, so the binder is registered before MainActivity starts and the service
     * outlives the activity. In the reverse order the activity would bind before any binder was
     * registered.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * The tests need at least two radios, and they rely on the first carrying the program "Día
     * Feriado" and the second "Rock Night".
     */
    private val basica = Config.radios[0]
    private val plus = Config.radios[1]

    /** The player of the service's session, which App()'s MediaController drives. */
    private val player get() = service.get().sessions.single().player

    /**
     * onNodeWithText fails unless exactly one node has this exact text, so it is used from Home,
     * where each name appears once.
     */
    private fun open(station: Station) = compose.onNodeWithText(station.name).performClick()

    /** Opens the station's screen and taps ▶. */
    private fun play(station: Station) {
        open(station)
        click("▶")
    }

    private fun openTv() = compose.onNodeWithText(Config.TV_NAME).performClick()

    /**
     * Shared by every tap on visible text, whether a label, a station name or the ▶ and ■ symbols.
     */
    private fun click(text: String) = compose.onNodeWithText(text).run {
        // performScrollTo throws when the node has no scrollable ancestor, so it runs only for
        // nodes inside a scrolling list.
        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
        performClick()
    }

    private fun backToHome() {
        click("← Volver al inicio")
        // Asserting the Home header makes sure later lookups run on Home and not on the screen
        // just left.
        compose.onNodeWithText("| EN AL AIRE").assertExists()
    }

    /** Lets the players' threads run: Robolectric's clock moves only as the main looper idles. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Each poll advances the clock by 50 ms, so handler messages the players post with a delay
        // are delivered. The condition gets up to 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /** Scrolls Home's list to the section's card, which a small screen leaves out. */
    private fun section(section: Section): SemanticsNodeInteraction {
        // Assumes Home has exactly one scrollable node, its list.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(section.label))
        // Matches the clickable card rather than the plain text node that also carries the label.
        return compose.onNode(hasText(section.label) and hasClickAction())
    }

    /** The first view of the type on screen, once the composition has settled. */
    private fun <V : View> find(type: Class<V>): V? {
        // Waiting for idle lets the composition create its embedded Android views before the tree
        // is searched.
        compose.waitForIdle()
        // Depth-first, in child order: it returns the first match or null when no view in the tree
        // matches.
        fun search(view: View): V? = if (type.isInstance(view)) type.cast(view)
            else (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::search)
        return search(compose.activity.window.decorView)
    }

    @Test
    fun homeShowsTheRadiosAndTheSections() {
        compose.onNodeWithText("S.C.I. Colombia").assertExists()
        // Abbreviated weekday, day number, "de" and full month name, using Spanish (Colombia)
        // names. Only the first letter is upper-cased, and the header may hold more text, hence
        // the substring match.
        val day = SimpleDateFormat("EEE d 'de' MMMM", Locale("es", "CO")).format(Date())
        compose.onNodeWithText(day.replaceFirstChar { it.uppercase() }, substring = true).assertExists()
        compose.onNodeWithText("| EN AL AIRE").assertExists()
        // Each tile's merged semantics must hold both the station name and its "● tag" line.
        Config.radios.forEach { compose.onNode(hasText(it.name) and hasText("● ${it.tag}")).assertExists() }
        compose.onNode(hasText(Config.TV_NAME) and hasText("● Señal en vivo")).assertExists()
        Config.sections.forEach { section(it).assert(hasText(it.icon) and hasText(it.desc)) }
    }

    @Test
    fun aRadioTileOpensItsStationWithItsProgramsAndTheOtherStations() {
        open(basica)
        compose.onNodeWithText(basica.subtitle).assertExists()
        compose.onNodeWithText(basica.desc).assertExists()
        compose.onNodeWithText("▶").assertExists()
        compose.onNodeWithText("Día Feriado").assertExists()
        // Only the first station links to the TV signal; the second shows no "También en" line at
        // all.
        compose.onNodeWithText("También en: ${Config.TV_NAME}").assertExists()
        compose.onNodeWithText("Rock Night").assertDoesNotExist()
        click(plus.name)
        compose.onNodeWithText(plus.subtitle).assertExists()
        compose.onNodeWithText("Rock Night").assertExists()
        compose.onNodeWithText("Día Feriado").assertDoesNotExist()
        compose.onNodeWithText("También en", substring = true).assertDoesNotExist()
        backToHome()
    }

    @Test
    fun playHandsTheStationToTheServiceAndPlayAgainPauses() {
        play(basica)
        // Idling lets the controller's command reach the service's player before it is read.
        compose.waitForIdle()
        val item = player.currentMediaItem!!
        assertEquals(basica.url, item.localConfiguration!!.uri.toString())
        assertEquals(basica.name, item.mediaMetadata.title)
        assertEquals("Red Radial Comunitaria", item.mediaMetadata.artist)
        assertTrue(player.playWhenReady)
        // A state other than idle shows prepare() was called, not just setMediaItem.
        assertTrue(player.playbackState != Player.STATE_IDLE)
        compose.onNodeWithText("Sonando ahora").assertExists()
        // Tapping ■ pauses rather than stops: playWhenReady becomes false and the screen returns
        // to its idle label.
        click("■")
        compose.waitForIdle()
        assertFalse(player.playWhenReady)
        compose.onNodeWithText("Toca para escuchar").assertExists()
    }

    @Test
    fun anotherStationReplacesThePlayingOne() {
        play(basica)
        backToHome()
        compose.onNode(hasText(basica.name) and hasText("▶ Sonando")).assertExists()
        play(plus)
        compose.waitForIdle()
        // A count of one shows the second station replaced the first instead of being queued after
        // it.
        assertEquals(1, player.mediaItemCount)
        assertEquals(plus.url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
        backToHome()
        // Once replaced, the first tile goes back to its tag while the second shows "▶ Sonando".
        compose.onNode(hasText(basica.name) and hasText("● ${basica.tag}")).assertExists()
        compose.onNode(hasText(plus.name) and hasText("▶ Sonando")).assertExists()
    }

    @Test
    fun miniPlayerShowsThePlayingStationOpensItAndPauses() {
        compose.onNodeWithText("● Sonando ahora").assertDoesNotExist()
        play(basica)
        backToHome()
        compose.onNodeWithText("● Sonando ahora").assertExists()
        // The mini player exposes the station name only as a content description, while the Home
        // tile shows it as text, so "!hasText" keeps the two apart.
        compose.onNode(hasContentDescription(basica.name) and hasClickAction() and !hasText(basica.name))
            .performClick()
        compose.onNodeWithText(basica.subtitle).assertExists()
        backToHome()
        click("■")
        compose.waitForIdle()
        assertFalse(player.playWhenReady)
        compose.onNodeWithText("● Sonando ahora").assertDoesNotExist()
    }

    @Test
    fun playbackServiceIsDeclaredTakesAudioFocusPausesWhenNoisyAndReleasesOnDestroy() {
        // Queries the merged manifest; single() fails unless exactly one service in the package
        // answers the session interface.
        val declared = app.packageManager.queryIntentServices(
            Intent(MediaSessionService.SERVICE_INTERFACE).setPackage(app.packageName), 0,
        ).single().serviceInfo
        assertEquals(PlaybackService::class.java.name, declared.name)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, declared.foregroundServiceType)
        play(basica)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // The player asks for audio focus asynchronously, so the test polls until the shadow has
        // recorded a request.
        waitFor { audio.lastAudioFocusRequest != null }
        // The player answers the noisy broadcast by pausing.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        waitFor { !player.playWhenReady }
        // The player is captured first because the getter goes through sessions, which is empty
        // after onDestroy.
        val released = player as ExoPlayer
        service.get().onDestroy()
        assertTrue(released.isReleased)
        assertTrue(service.get().sessions.isEmpty())
    }

    @Test
    fun aPlayerErrorClearsThePlayingMark() {
        play(basica)
        compose.onNodeWithText("■").assertExists()
        // The streams cannot be reached here, so the service's player is handed a missing file.
        compose.waitForIdle()
        // Drives the service's player directly, bypassing the UI, so only the error event can
        // clear the mark.
        player.setMediaItem(MediaItem.fromUri("file:///missing.mp3"))
        player.prepare()
        waitFor { player.playerError != null }
        // After the error the screen shows ▶ and "Toca para escuchar" again.
        compose.onNodeWithText("▶").assertExists()
        compose.onNodeWithText("Toca para escuchar").assertExists()
    }

    @Test
    fun aStallWithPlaybackStillRequestedKeepsThePlayingMark() {
        play(basica)
        // The streams cannot be reached here, so the service's player is handed a second of
        // silence that it can play, repeated, then loses audio focus for a moment, as in a call.
        val wav = File.createTempFile("silence", ".wav").apply { writeBytes(silence()) }
        compose.waitForIdle()
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(wav)))
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.prepare()
        waitFor { player.isPlaying }
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // A transient loss pauses output but leaves playWhenReady true, with the suppression
        // reason checked below.
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        waitFor { !player.isPlaying }
        assertEquals(Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS, player.playbackSuppressionReason)
        // Playback is still requested, so the UI keeps ■ and "Sonando ahora" even though nothing
        // is audible.
        compose.onNodeWithText("■").assertExists()
        compose.onNodeWithText("Sonando ahora").assertExists()
    }

    private fun silence(): ByteArray {
        // One second of 16-bit mono at 8,000 Hz: 8,000 samples × 2 bytes = 16,000 bytes.
        val data = 16_000
        // Standard 44-byte PCM WAV header. The RIFF size, 36 + data, is the file length minus 8,
        // and the fmt chunk holds format 1, one channel, 8,000 Hz, byte rate 16,000, block align 2
        // and 16 bits. allocate leaves the data bytes zero, which is silence.
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }

    @Test
    fun tvTilePausesTheRadioAndPlaysTheLiveStreamUntilClosed() {
        play(basica)
        backToHome()
        openTv()
        compose.waitForIdle()
        // Opening TV pauses the radio through the service's player; it does not just cover it.
        assertFalse(player.playWhenReady)
        compose.onNodeWithText("● SEÑAL EN DIRECTO").assertExists()
        compose.onNodeWithText("Super Radio FM Noticias").assertExists()
        compose.onNodeWithText("Día Feriado").assertDoesNotExist()
        // The TV screen's player lives in the PlayerView, separate from the service's player.
        val tv = find(PlayerView::class.java)!!.player as ExoPlayer
        assertEquals(Config.TV_URL, tv.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(tv.playWhenReady)
        assertTrue(tv.playbackState != Player.STATE_IDLE)
        backToHome()
        // Leaving the TV screen releases that player, and the radio stays paused with its tag
        // shown on Home.
        assertTrue(tv.isReleased)
        compose.onNode(hasText(basica.name) and hasText("● ${basica.tag}")).assertExists()
    }

    @Test
    fun aSectionOpensItsPageInAWebViewUntilClosed() {
        val section = Config.sections[0]
        section(section).performClick()
        val web = find(WebView::class.java)!!
        // The shadow records the last URL passed to loadUrl: WEB_BASE plus the section's page.
        assertEquals(Config.WEB_BASE + section.page, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        backToHome()
    }

    @Test
    fun webLinksStayInTheWebViewAndOtherSchemesGoToTheSystem() {
        section(Config.sections[2]).performClick()
        val web = find(WebView::class.java)!!
        val client = shadowOf(web).webViewClient
        // A minimal main-frame GET request with a user gesture, enough for the client's override
        // check.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // false means the WebView loads the page itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request(Config.WEB_BASE + "index.html")))
        assertNull(shadowOf(app).nextStartedActivity)
        // true keeps the link out of the WebView; the client hands it to the system as an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:radio@portal.example")))
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("mailto:radio@portal.example", sent.dataString)
        // A scheme no installed app handles is kept out of the WebView without a crash.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("ftp://portal.example/a.txt")))
    }

    @Test
    fun shareSendsTheStationAndTheSite() {
        open(plus)
        click("Compartir esta emisora")
        // Sharing opens a chooser whose EXTRA_INTENT is the actual send intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is passed as the failure message so a mismatch shows the shared text.
        assertTrue(text, plus.name in text && Config.WEB_BASE in text)
    }

    @Test
    fun systemBackReturnsHomeFromEveryScreen() {
        // Each step starts on Home, because the previous step ended there via back.
        listOf({ open(basica) }, { openTv() }, { section(Config.sections[1]).performClick() }).forEach {
            it()
            compose.onNodeWithText("← Volver al inicio").assertExists()
            // Goes through the activity's back dispatcher, as the system back gesture does.
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithText("| EN AL AIRE").assertExists()
        }
    }
}
