/*
 * Holds the process-wide Listen, Music and device-tool objects as lazy properties, so each is
 * built on first access and then reused for the life of the Application. Several of them read the
 * saved connections through one shared lambda instead of a stored list.
 */
package com.mivora.app

import android.app.Application
import com.mivora.app.data.ConnectionStore
import com.mivora.app.data.CredentialStore
import com.mivora.app.listen.DownloadAuth
import com.mivora.app.listen.ListenArtwork
import com.mivora.app.listen.ListenDownloader
import com.mivora.app.listen.ListenStore
import com.mivora.app.listen.MediaAuth
import com.mivora.app.music.MusicLibrary
import com.mivora.app.music.PlaylistStore
import com.mivora.app.tools.DeviceToolSharing
import java.io.File

/** The app's start: the process-wide Listen, Music and device-tool pieces, each created once. */
class MivoraApp : Application() {
    /**
     * A function, not a value: each call builds a ConnectionStore and loads it again, so the
     * objects below see connections saved after they were created.
     */
    private val connections = { ConnectionStore(this).load().connections }
    val listenStore by lazy { ListenStore(this) }
    val mediaAuth by lazy { MediaAuth(connections, CredentialStore(this)::read) }
    val downloader by lazy { ListenDownloader(this, listenStore, mediaAuth, connections) }
    val artwork by lazy {
        val auth = DownloadAuth(mediaAuth, connections)
        // The decorator adds the header DownloadAuth finds for the URL and owner; when it finds
        // none, the request is returned unchanged.
        ListenArtwork(File(cacheDir, "listen-artwork"), decorate = { request, url, owner ->
            auth.credentialFor(url, owner)?.let { (name, value) -> request.header(name, value) } ?: request
        })
    }
    val musicLibrary by lazy { MusicLibrary(this) }
    val playlists by lazy { PlaylistStore(File(filesDir, "playlists")) }
    val toolSharing by lazy { DeviceToolSharing(File(filesDir, "device-tools.json")) }
}
