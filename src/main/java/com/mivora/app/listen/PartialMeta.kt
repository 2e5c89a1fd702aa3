package com.mivora.app.listen

import java.io.File

/**
 * Sidecar identity for a resumable partial download — total length and ETag,
 * stored next to the partial file, so a resume can check it continues the
 * same representation it started on.
 *
 * Plain text: a format tag, the total and the ETag, one per line.
 */
internal object PartialMeta {
    private const val FORMAT = "listen-partial-v1"
    private const val NONE = "-"

    /**
     * For "a.mp3" the sidecar is "a.mp3.meta" beside it; a bare name resolves to the current
     * directory.
     */
    private fun sidecar(target: File) = File(target.parentFile ?: File("."), target.name + ".meta")

    /** Null when the sidecar is missing, has another format or cannot be read. */
    fun read(target: File): Meta? {
        val file = sidecar(target)
        if (!file.exists()) return null
        return runCatching {
            val lines = file.readLines()
            // This return exits read itself, so a wrong format tag yields null.
            if (lines.isEmpty() || lines[0] != FORMAT) return null
            Meta(
                total = lines.getOrNull(1)?.toLongOrNull(),
                etag = lines.getOrNull(2)?.takeIf { it != NONE && it.isNotEmpty() },
            )
        }.getOrNull()
    }

    fun write(target: File, total: Long?, etag: String?) {
        // Best-effort: every error is swallowed and the caller is never told.
        runCatching {
            target.parentFile?.mkdirs()
            val file = sidecar(target)
            // Written to a temp file and renamed, so a kill mid-write cannot
            // truncate the existing sidecar.
            val tmp = File(file.parentFile ?: File("."), file.name + ".tmp")
            tmp.writeText(
                buildString {
                    appendLine(FORMAT)
                    // Nulls are written as "-" so the ETag always stays on the third line.
                    appendLine(total?.toString() ?: NONE)
                    appendLine(etag ?: NONE)
                },
            )
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText()) // Fall back to copying when the rename fails.
                tmp.delete()
            }
        }
    }

    fun clear(target: File) {
        runCatching { sidecar(target).delete() }
    }

    data class Meta(val total: Long?, val etag: String?)
}
