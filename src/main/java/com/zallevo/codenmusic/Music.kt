/*
 * Reads the device's music entries into Song values, turns a Song into a media3 MediaItem, and
 * draws the permission, song list and player screens. Playback is a Compose-observable snapshot
 * that the caller fills by calling sync with a Player. The screens read only that snapshot. Their
 * buttons either hand choices back through callbacks or call the Player directly. The screens
 * update only as often as the caller calls sync.
 */
package com.zallevo.codenmusic

import android.Manifest.permission.*
import android.content.*
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore.Audio.Media
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.text.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.dp
import androidx.media3.common.*
import androidx.media3.common.util.Util

data class Song(val id: Long, val title: String, val artist: String)

object Music {
    /**
     * From API 33, reading audio needs READ_MEDIA_AUDIO; older versions use the broad
     * READ_EXTERNAL_STORAGE instead.
     */
    val PERMS = arrayOf(if (Build.VERSION.SDK_INT >= 33) READ_MEDIA_AUDIO else READ_EXTERNAL_STORAGE)

    /**
     * This is true only when every permission in PERMS is granted.
     */
    fun hasAccess(ctx: Context) = PERMS.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun artUri(ctx: Context): Uri = Uri.parse("android.resource://${ctx.packageName}/${R.drawable.art}")

    /**
     * The media id and the content URI both come from song.id. For example, id 42 gives media id
     * "42" and the URI EXTERNAL_CONTENT_URI/42.
     */
    fun toMediaItem(song: Song, art: Uri) = MediaItem.Builder().setMediaId("${song.id}")
        .setUri(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, song.id))
        .setMediaMetadata(MediaMetadata.Builder().setTitle(song.title).setArtist(song.artist).setArtworkUri(art).build())
        .build()
}

/**
 * Only rows with IS_MUSIC set are returned, sorted by title. A null cursor gives an empty list.
 */
fun loadSongs(ctx: Context) = ctx.contentResolver.query(
    Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID, Media.TITLE, Media.ARTIST),
    "${Media.IS_MUSIC} != 0", null, Media.TITLE,
)?.use { c -> List(c.count) { c.moveToNext(); Song(c.getLong(0), c.getString(1), c.getString(2)) } }.orEmpty()

class Playback {
    var isPlaying by mutableStateOf(false)
    var hasItem by mutableStateOf(false)
    var title by mutableStateOf("")
    var artist by mutableStateOf("")
    var position by mutableStateOf(0L)
    var duration by mutableStateOf(0L)

    // The fields do not watch the player, so this must run after every change the UI should show.
    // Negative values, such as an unknown duration, are clamped to 0.
    fun sync(player: Player) {
        isPlaying = player.isPlaying
        hasItem = player.currentMediaItem != null
        title = "${player.mediaMetadata.title ?: ""}"
        artist = "${player.mediaMetadata.artist ?: ""}"
        position = player.currentPosition.coerceAtLeast(0L)
        duration = player.duration.coerceAtLeast(0L)
    }
}

@Composable
fun appBackground(modifier: Modifier) = modifier.background(colorResource(R.color.app_bg))

@Composable
private fun Control(text: String, onClick: () -> Unit) = BasicText(text, Modifier.clickable(onClick = onClick).padding(8.dp))

@Composable
private fun PlayPause(playback: Playback, player: Player?) =
    Control(if (playback.isPlaying) "Pause" else "Play") { Util.handlePlayPauseButtonAction(player) }

/**
 * Minutes are not wrapped into hours. For example, 125000 ms gives 2 and 125 % 60 = 5, so "2:05".
 */
private fun time(ms: Long) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

@Composable
fun PermissionScreen(onRequest: () -> Unit) = Column {
    Image(painterResource(R.drawable.logo), null)
    BasicText("CodenMusic needs to read your music.")
    Control("Allow access", onRequest)
}

@Composable
fun SongsScreen(songs: List<Song>?, playback: Playback, controller: Player?, onPlayList: (List<Song>, Int, Boolean) -> Unit, onOpenPlayer: () -> Unit) = Column {
    when {
        // A null list means the songs are still loading, which is shown differently from an empty
        // result.
        songs == null -> BasicText("Loading…")
        songs.isEmpty() -> BasicText("No songs found")
        else -> {
            // Shuffle starts at index 0 with the flag true, while a tapped row passes its own
            // index with false.
            Control("Shuffle") { onPlayList(songs, 0, true) }
            LazyColumn(Modifier.weight(1f)) {
                itemsIndexed(songs) { i, song -> Control("${song.title}\n${song.artist}") { onPlayList(songs, i, false) } }
            }
        }
    }
    // The mini bar appears only while the player has a current item.
    if (playback.hasItem) Row {
        Control(playback.title, onOpenPlayer)
        PlayPause(playback, controller)
    }
}

@Composable
fun PlayerScreen(state: Playback, controller: Player, onBack: () -> Unit) = Column {
    // The system back gesture and the Back control both call the same onBack.
    BackHandler(onBack = onBack)
    Control("Back", onBack)
    Image(painterResource(R.drawable.art), null)
    BasicText("${state.title}\n${state.artist}\n${time(state.position)} / ${time(state.duration)}")
    Row {
        Control("Previous", controller::seekToPrevious)
        PlayPause(state, controller)
        Control("Next", controller::seekToNext)
    }
}
