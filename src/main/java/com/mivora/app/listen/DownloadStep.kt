package com.mivora.app.listen

/** The retry ladder's steps. */
enum class DownloadStep { RETRY, GIVE_UP }
