/*
 * Runs a single-activity Compose app that plays radio streams through a media session controller,
 * shows a live TV stream in its own local player, and opens web sections in an embedded WebView.
 * App holds the shared state (the controller, the URL of the requested station and the current
 * Screen) and moves between Home, StationScreen, TvScreen and WebScreen by reassigning that screen
 * value. The screens never touch the controller themselves; they call back into App, whose
 * toggleRadio is the only place a station is started. playingUrl drives every "playing" highlight,
 * and the controller listener clears it when playback stops or fails. TvScreen builds its player
 * on entry and releases it on leaving, and the radio is paused before switching to it.
 */
package com.pelberix.app

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerView
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Palette used by the composables below; Bg, Red, Green and Purple are public, while CardBg and
 * Gold are private to this file.
 */
val Bg = Color(0xFF0D0614)
private val CardBg = Color(0xFF16101F)
val Red = Color(0xFFFF1744)
val Green = Color(0xFF00E676)
private val Gold = Color(0xFFFFC107)
val Purple = Color(0xFF2A1048)

/**
 * Hosts the whole UI: every screen is a composable inside App, so navigation never starts another
 * activity, and back presses are intercepted by BackHandler in App rather than by the activity
 * stack.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { App() }
    }
}

@Composable
fun App() {
    val context = LocalContext.current
    // Stays null until the asynchronous connection below completes; until then toggleRadio returns
    // without doing anything.
    val mediaController = remember { mutableStateOf<MediaController?>(null) }
    // URL of the station the user asked to play, set before audio actually starts; it is compared
    // with each station's url to decide every highlight and the mini-player bar.
    val playingUrl = remember { mutableStateOf<String?>(null) }
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }

    // Connects to the playback service once and releases the controller when leaving.
    DisposableEffect(Unit) {
        // The token targets PlaybackService, so the controller talks to the session that service
        // exposes rather than owning a player in this process.
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        // With directExecutor the callback runs on whatever thread completes the future, and since
        // it only fires after completion, get() returns without waiting.
        future.addListener({
            val controller = future.get()
            controller.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // Media3 reports isPlaying as false while buffering or stalled, as well as
                    // when paused, stopped or ended. Only the last three, where playback is no
                    // longer requested, clear the highlighted station.
                    val requested = controller.playWhenReady &&
                        controller.playbackState != Player.STATE_IDLE &&
                        controller.playbackState != Player.STATE_ENDED
                    // Worked cases: pausing gives playWhenReady false, so requested is false and
                    // the highlight clears; buffering keeps playWhenReady true in STATE_BUFFERING,
                    // so requested stays true and the highlight stays.
                    if (!isPlaying && !requested) playingUrl.value = null
                }
                override fun onPlayerError(error: PlaybackException) {
                    // Any error clears the highlight, which hides the mini-player bar; tapping the
                    // same station afterwards then takes the else branch of toggleRadio and
                    // prepares the item again.
                    playingUrl.value = null
                }
            })
            // Published only after the listener is attached, so the first command sent through
            // toggleRadio already has its state changes observed.
            mediaController.value = controller
        }, MoreExecutors.directExecutor())
        // releaseFuture releases the controller if it is connected, or cancels the pending build
        // if not, so leaving before the connection finishes is also covered.
        onDispose { MediaController.releaseFuture(future) }
    }

    // Toggles by URL rather than by station object. Example: with playingUrl equal to station A,
    // tapping A pauses and clears; tapping B replaces the item with B, starts it and sets
    // playingUrl to B's URL. Two stations sharing a URL count as one.
    fun toggleRadio(station: Station) {
        val controller = mediaController.value ?: return
        if (playingUrl.value == station.url) {
            controller.pause()
            playingUrl.value = null
        } else {
            // setMediaItem replaces the whole playlist, so only one station is ever queued; the
            // title and artist travel with the item to the session.
            controller.setMediaItem(
                MediaItem.Builder()
                    .setUri(station.url)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(station.name)
                            .setArtist("Red Radial Comunitaria")
                            .build()
                    )
                    .build()
            )
            // prepare is needed whenever the player is idle, for example the first play or after
            // an error; play sets playWhenReady, which keeps the listener's requested check true
            // while the stream buffers.
            controller.prepare()
            controller.play()
            // Set right away instead of waiting for the listener, so the tile and bar react to the
            // tap immediately; an error later resets it.
            playingUrl.value = station.url
        }
    }

    // The local s gives a stable value that can be smart cast to Screen.Radio or Screen.Web, which
    // the delegated screen property cannot be.
    when (val s = screen) {
        // onTv pauses the radio and clears the highlight before switching, so the radio does not
        // play over the TV stream; onSection joins WEB_BASE and the section page with no separator
        // added.
        Screen.Home -> Home(
            playingUrl = playingUrl.value,
            onRadio = { toggleRadio(it) },
            onOpen = { screen = Screen.Radio(it) },
            onTv = { mediaController.value?.pause(); playingUrl.value = null; screen = Screen.Tv },
            onSection = { screen = Screen.Web(it.label, "${Config.WEB_BASE}${it.page}") },
        )
        is Screen.Radio -> {
            // Each non-home branch registers a BackHandler while it is shown, so system back
            // returns to Home; Home registers none, so back there falls through to the default and
            // leaves the activity.
            BackHandler { screen = Screen.Home }
            // playing is true only when the requested URL is this station's; onOther swaps the
            // shown station without touching playback, so whatever is playing keeps playing.
            StationScreen(
                station = s.station,
                playing = playingUrl.value == s.station.url,
                onToggle = { toggleRadio(s.station) },
                onBack = { screen = Screen.Home },
                onOther = { screen = Screen.Radio(it) },
            )
        }
        Screen.Tv -> {
            BackHandler { screen = Screen.Home }
            // Returning to Home removes TvScreen from composition, which runs its dispose effect
            // and releases its player.
            TvScreen(onClose = { screen = Screen.Home })
        }
        is Screen.Web -> {
            BackHandler { screen = Screen.Home }
            // title and url are taken from the Screen.Web value built in onSection.
            WebScreen(title = s.title, url = s.url, onClose = { screen = Screen.Home })
        }
    }
}

/**
 * Home lists the radios plus the TV as tiles and the web sections as cards, and pins a mini-player
 * bar under the list only while a known station is requested.
 */
@Composable
fun Home(
    playingUrl: String?,
    onRadio: (Station) -> Unit,
    onOpen: (Station) -> Unit,
    onTv: () -> Unit,
    onSection: (Section) -> Unit,
) {
    // Null when nothing is requested or when playingUrl matches no entry in Config.radios; either
    // way the bottom bar is not drawn.
    val active = Config.radios.find { it.url == playingUrl }
    Column(modifier = Modifier.fillMaxSize().background(Bg).statusBarsPadding()) {
        // weight(1f) gives the list all height left over by the bar, so the bar stays at the
        // bottom and the list scrolls above it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                // Starts empty so the date chip stays hidden until the first format runs.
                var now by remember { mutableStateOf("") }
                // Refreshes the date line once a minute.
                LaunchedEffect(Unit) {
                    // Formats in Spanish for Colombia; replaceFirstChar uppercases only the first
                    // character of the result, which is the weekday.
                    val fmt = SimpleDateFormat("EEE d 'de' MMMM · h:mm a", Locale("es", "CO"))
                    // The loop ends when this item leaves composition, because LaunchedEffect
                    // cancels its coroutine and delay is where the cancellation is seen.
                    while (true) {
                        now = fmt.format(Date()).replaceFirstChar { it.uppercase() }
                        delay(60000)
                    }
                }
                Column(modifier = Modifier.fillMaxWidth()) {
                    Image(
                        painter = painterResource(R.drawable.sci_logo),
                        contentDescription = "S.C.I.",
                        modifier = Modifier
                            .height(120.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    Text(
                        text = "S.C.I. Colombia",
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                    Text(
                        text = "Emisora Comunitaria · Pereira",
                        color = Color(0xFFA0A0B8),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (now.isNotEmpty()) {
                        Text(
                            text = now,
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Red.copy(alpha = 0.12f))
                                .border(1.dp, Red.copy(alpha = 0.42f), RoundedCornerShape(50))
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            color = Color(0xFFFF9098),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "| EN AL AIRE",
                        modifier = Modifier.padding(top = 16.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Every tile, the TV tile included, gets weight(1f), so with N radios each
                        // takes 1/(N+1) of the row; tapping a radio tile opens its screen rather
                        // than toggling playback.
                        Config.radios.forEach { station ->
                            Tile(
                                logo = station.logo,
                                name = station.name,
                                tag = station.tag,
                                active = playingUrl == station.url,
                                modifier = Modifier.weight(1f),
                                onClick = { onOpen(station) },
                            )
                        }
                        // Never marked active, because TV playback is not tracked in playingUrl.
                        Tile(
                            logo = R.drawable.sci_tv_card,
                            name = Config.TV_NAME,
                            tag = "Señal en vivo",
                            active = false,
                            modifier = Modifier.weight(1f),
                            onClick = onTv,
                        )
                    }
                }
            }
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    // Each section gets a heading, a card that opens it, and a 6dp spacer after
                    // it, the last one included.
                    Config.sections.forEach { section ->
                        Text(
                            text = "| ${section.label}",
                            modifier = Modifier.padding(bottom = 6.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onSection(section) },
                            shape = RoundedCornerShape(14.dp),
                            colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = CardBg),
                            border = androidx.compose.foundation.BorderStroke(1.dp, Purple),
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp).fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(section.icon, fontSize = 22.sp, modifier = Modifier.padding(end = 12.dp))
                                Column {
                                    Text(section.label, color = Color.White, fontWeight = FontWeight.Bold)
                                    Text(section.desc, color = Color(0xFFA0A0B8), fontSize = 12.sp)
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            }
        }
        // The bar exists only while active is non-null, so it appears and disappears with
        // playingUrl.
        if (active != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Purple)
                    .navigationBarsPadding()
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the logo opens the station screen; stopping is left to the button on the
                // right.
                Image(
                    painter = painterResource(active.logo),
                    contentDescription = active.name,
                    modifier = Modifier.size(46.dp).clip(RoundedCornerShape(8.dp)).clickableOpen {
                        onOpen(active)
                    },
                    contentScale = ContentScale.Crop,
                )
                Column(
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                ) {
                    Text(active.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("● Sonando ahora", color = Green, fontSize = 12.sp)
                }
                // active's URL equals playingUrl here, so toggleRadio takes its pause branch and
                // the bar vanishes on the next recomposition.
                Button(
                    onClick = { onRadio(active) },
                    colors = ButtonDefaults.buttonColors(containerColor = Red),
                ) { Text("■", color = Color.White) }
            }
        }
    }
}

/**
 * Appends a clickable that calls f; since it comes after size and clip in the chain at its call
 * site, the touch area is the clipped logo.
 */
fun Modifier.clickableOpen(f: () -> Unit): Modifier = this.then(
    Modifier.clickable { f() }
)

/**
 * Shows the programs whose on list contains current by exact string match; callers pass a station
 * name or TV_NAME. With no match nothing is drawn, though the caller's heading still shows.
 */
@Composable
fun ProgramCards(current: String) {
    val progs = Config.programs.filter { it.on.contains(current) }
    progs.forEach { prog ->
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            shape = RoundedCornerShape(14.dp),
            colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = CardBg),
            border = androidx.compose.foundation.BorderStroke(1.dp, Purple),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(prog.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "🕒 ${prog.schedule}",
                    color = Gold,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(prog.info, color = Color(0xFFA99BBD), fontSize = 13.sp)
                // Lists the other outlets of the same program. Example: on = [A, B, C] and current
                // = A gives "También en: B y C"; with only A, the line is omitted.
                val also = prog.on.filter { it != current }
                if (also.isNotEmpty()) {
                    Text(
                        "También en: ${also.joinToString(" y ")}",
                        color = Color(0xFF8C829C),
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Square-logo card used for stations and the TV; active switches the border to Red and the status
 * line to "▶ Sonando", otherwise it shows the tag in Green.
 */
@Composable
fun Tile(
    logo: Int,
    name: String,
    tag: String,
    active: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = CardBg),
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            if (active) Red else Purple,
        ),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(logo),
                contentDescription = name,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // minLines and maxLines both set to 2 give every tile the same text height, so a row
            // stays aligned whether a name fits one line or needs two.
            Text(
                text = name,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                minLines = 2,
                maxLines = 2,
            )
            Text(
                text = if (active) "▶ Sonando" else "● $tag",
                color = if (active) Red else Green,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Detail page for one station: artwork, play/stop button, description, programs, a share action
 * and tiles for the other stations; playback goes only through onToggle.
 */
@Composable
fun StationScreen(
    station: Station,
    playing: Boolean,
    onToggle: () -> Unit,
    onBack: () -> Unit,
    onOther: (Station) -> Unit,
) {
    // Held for the share intent launched from the button below.
    val ctx = LocalContext.current
    // Scrolls vertically because the page is taller than most screens; the bottom padding keeps
    // the last tiles off the screen edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onBack) { Text("← Volver al inicio", color = Color(0xFFA0A0B8)) }
        }
        Image(
            painter = painterResource(station.logo),
            contentDescription = station.name,
            modifier = Modifier.size(240.dp).clip(RoundedCornerShape(24.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(station.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(
            station.subtitle,
            color = Color(0xFFB9A7D0),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "● Al aire · Transmisión en directo",
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Green.copy(alpha = 0.12f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = Green,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(20.dp))
        Button(
            onClick = onToggle,
            modifier = Modifier.size(84.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Red),
            contentPadding = PaddingValues(0.dp),
        ) {
            // The symbol and caption follow playing, which App derives from playingUrl, so they
            // change as soon as the tap is handled.
            Text(if (playing) "■" else "▶", color = Color.White, fontSize = 32.sp)
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = if (playing) "Sonando ahora" else "Toca para escuchar",
            color = Color(0xFFA99BBD),
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(20.dp))
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = CardBg),
            border = androidx.compose.foundation.BorderStroke(1.dp, Purple),
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Text("Estudio Principal en Vivo", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(modifier = Modifier.height(6.dp))
                Text(station.desc, color = Color(0xFFA99BBD), fontSize = 14.sp)
                Spacer(modifier = Modifier.height(6.dp))
                Text("📍 Pereira (Sede Principal)", color = Color(0xFFA99BBD), fontSize = 13.sp)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "| PROGRAMACIÓN",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // Programs are looked up by the station's display name, so the name in Config.radios must
        // match the entries in each program's on list exactly.
        ProgramCards(station.name)
        Spacer(modifier = Modifier.height(12.dp))
        // Shares plain text through the system chooser with a null title.
        Button(
            onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "Escucha ${station.name} en vivo con la S.C.I.: ${Config.WEB_BASE}",
                    )
                }
                ctx.startActivity(Intent.createChooser(send, null))
            },
            colors = ButtonDefaults.buttonColors(containerColor = Purple),
        ) { Text("Compartir esta emisora", color = Color.White) }
        // Filtered by URL, so the current station is excluded; with a single station the list is
        // empty and the whole "MÁS EMISORAS" block is skipped.
        val others = Config.radios.filter { it.url != station.url }
        if (others.isNotEmpty()) {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "| MÁS EMISORAS",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Tiles here have a fixed 140dp width instead of weights, and tapping one replaces
                // the shown station through onOther.
                others.forEach { other ->
                    Tile(
                        logo = other.logo,
                        name = other.name,
                        tag = "Al aire",
                        active = false,
                        modifier = Modifier.width(140.dp),
                        onClick = { onOther(other) },
                    )
                }
            }
        }
    }
}

/**
 * Shows a title bar and a WebView for one section page; the url is read only when the view is
 * first created.
 */
@Composable
fun WebScreen(title: String, url: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    Column(modifier = Modifier.fillMaxSize().background(Bg).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) { Text("← Volver al inicio", color = Color(0xFFA0A0B8)) }
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
        }
        // factory runs once each time this screen enters composition, so the page loads on entry
        // and is not reloaded by later recompositions.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { c ->
                WebView(c).apply {
                    // Gives the view a dark background, so it matches the app before the first
                    // page paints.
                    setBackgroundColor(android.graphics.Color.parseColor("#08080C"))
                    // JavaScript and DOM storage are on for every page this view loads, including
                    // pages reached through in-page links.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Web links stay in the view; other schemes are handed to the system.
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            // Returning false for a missing request or scheme lets the WebView
                            // load the URL itself.
                            val uri = request?.url ?: return false
                            val scheme = uri.scheme ?: return false
                            // Example: an https link stays in the view, while a mailto or tel link
                            // falls through to the intent below.
                            if (scheme == "http" || scheme == "https") return false
                            // Schemes other than http and https are passed to the system as a view
                            // intent and kept out of the WebView; one that no app handles is dropped.
                            try {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (e: ActivityNotFoundException) {
                            }
                            // true tells the WebView the navigation was handled, so it does not
                            // try to load a scheme it cannot display.
                            return true
                        }
                    }
                    // Starts loading only after the client is set, so the first page's links are
                    // already routed through it.
                    loadUrl(url)
                }
            },
        )
    }
}

/**
 * Plays the TV stream in a local ExoPlayer that is separate from the radio session, alongside a
 * description and the TV program list.
 */
@Composable
fun TvScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Built once per visit; prepare and playWhenReady set to true make the stream start as soon as
    // it is ready, with no user action.
    val player = remember {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(Config.TV_URL))
            prepare()
            playWhenReady = true
        }
    }
    // Releasing on dispose frees the decoder and network connection; without it the stream would
    // keep running after the user returns to Home.
    DisposableEffect(Unit) { onDispose { player.release() } }

    // The column scrolls so the program cards below the video can be reached.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) { Text("← Volver al inicio", color = Color(0xFFA0A0B8)) }
            Text(Config.TV_NAME, color = Color.White, fontWeight = FontWeight.Bold)
        }
        // The 16:9 box sets the video height from the screen width, and PlayerView is given the
        // remembered player, so the view and the release above share one instance.
        AndroidView(
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            factory = { c -> PlayerView(c).apply { this.player = player } },
        )
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "● SEÑAL EN DIRECTO",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Gold.copy(alpha = 0.12f))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = Gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text("Señal Principal en Vivo", color = Gold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "Disfruta de la mejor programación, eventos y noticias transmitidos en directo para toda la S.C.I.",
                color = Color(0xFFB9B0C8),
                fontSize = 14.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "📺 Transmitimos aproximadamente 12 horas al día. Si no ves señal, el canal está fuera del aire en este momento.",
                color = Color(0xFF8C829C),
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text("| PROGRAMACIÓN", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // Config.programs marks the TV's shows with this same name, so the schedule appears.
        ProgramCards(Config.TV_NAME)
        // Bottom spacing after the last program card.
        Spacer(modifier = Modifier.height(24.dp))
    }
}
