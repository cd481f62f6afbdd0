/*
 * Connects this activity to a Media3 playback session and draws the music UI with Compose.
 * MainActivity builds a MediaController in onStart, releases it in onStop and bumps a version
 * counter on each resume. MusicRoot reads both as state, rechecks access and reloads songs when
 * the version changes, and picks the permission, player or song screen. rememberPlayback mirrors
 * controller state into one Playback object.
 */
package com.zallevo.codenmusic

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
private fun rememberPlayback(c: MediaController?): Playback {
    val p = remember { Playback() }
    DisposableEffect(c) {
        // With no controller nothing is registered; when the controller changes, the old listener
        // is removed before the new one is added.
        if (c == null) return@DisposableEffect onDispose {}
        p.sync(c)
        // Keeps the mirrored playback state in step with every player event.
        val l = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                p.sync(player)
            }
        }
        c.addListener(l)
        onDispose { c.removeListener(l) }
    }
    // Restarts whenever playing flips, polling every 500 ms because position changes alone raise
    // no player events; the loop ends once playback stops.
    LaunchedEffect(c, p.isPlaying) {
        while (c != null && p.isPlaying) {
            // Clamps any negative position reported by the controller to 0.
            p.position = c.currentPosition.coerceAtLeast(0L)
            delay(500)
        }
    }
    return p
}

@Composable
fun MusicRoot(version: Int, controller: MediaController?) {
    val ctx = LocalContext.current
    var hasAccess by remember { mutableStateOf(Music.hasAccess(ctx)) }
    // Rechecks on every version change, which happens on each resume, so access granted outside
    // the app is picked up.
    LaunchedEffect(version) { hasAccess = Music.hasAccess(ctx) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { hasAccess = Music.hasAccess(ctx) }

    var songs by remember { mutableStateOf<List<Song>?>(null) }
    // Songs stay null until access exists and the load on the IO dispatcher finishes.
    LaunchedEffect(version, hasAccess) {
        if (hasAccess) songs = withContext(Dispatchers.IO) { loadSongs(ctx) }
    }

    val playback = rememberPlayback(controller)
    val art = remember { Music.artUri(ctx) }

    var showPlayer by rememberSaveable { mutableStateOf(false) }

    val playList: (List<Song>, Int, Boolean) -> Unit = remember(controller, art) {
        { list, start, shuffle ->
            controller?.let { c ->
                if (list.isNotEmpty()) {
                    c.shuffleModeEnabled = shuffle
                    // Shuffle starts at a random index; otherwise start is clamped, so start 7 in
                    // a list of 5 plays index 4.
                    val startAt = if (shuffle) list.indices.random() else start.coerceIn(0, list.lastIndex)
                    c.setMediaItems(list.map { Music.toMediaItem(it, art) }, startAt, 0L)
                    c.prepare()
                    c.play()
                }
            }
        }
    }

    Box(modifier = appBackground(Modifier.fillMaxSize()), contentAlignment = Alignment.TopStart) {
            when {
                !hasAccess -> PermissionScreen { permLauncher.launch(Music.PERMS) }

                // Even with showPlayer set, this falls back to the song list until a controller
                // exists and an item is loaded.
                showPlayer && playback.hasItem && controller != null ->
                    PlayerScreen(
                        state = playback,
                        controller = controller,
                        onBack = { showPlayer = false },
                    )

                else -> SongsScreen(
                    songs = songs,
                    playback = playback,
                    controller = controller,
                    onPlayList = playList,
                    onOpenPlayer = { showPlayer = true },
                )
            }
        }
}

class MainActivity : ComponentActivity() {
    /**
     * Incremented in onResume so effects keyed on it in MusicRoot run again.
     */
    private var version by mutableStateOf(0)
    private var controller by mutableStateOf<MediaController?>(null)
    private lateinit var future: ListenableFuture<MediaController>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MusicRoot(version, controller) }
    }

    override fun onStart() {
        super.onStart()
        val f = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlaybackService::class.java))).buildAsync()
        // Runs on the main thread; the cancel check matters because onStop may release the future
        // before it completes.
        f.addListener({ if (!f.isCancelled) controller = f.get() }, mainExecutor)
        future = f
    }

    override fun onResume() {
        super.onResume()
        version++
    }

    override fun onStop() {
        // Clears the state first so the UI stops using the controller before it is released.
        controller = null
        MediaController.releaseFuture(future)
        super.onStop()
    }
}
