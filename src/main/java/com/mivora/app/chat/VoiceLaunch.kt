package com.mivora.app.chat

import org.json.JSONArray

/**
 * Scripts that start the page's live voice. Both answer "active" when a captured track is live,
 * "failed" when the page's capture request was refused; [start] otherwise clicks the page's
 * live-voice control ("clicked") or finds none ("missing"), and [confirm] answers "pending".
 * They read the state [LiveHangUp.userScript] keeps.
 */
object VoiceLaunch {

    private const val STATE = """
  const call = window.__mivoRaHangUp;
  if (call && call.live() > 0) return 'active';
  if (call && call.failed) return 'failed';"""

    val start: String = """(() => { try {$STATE
  const control = document.querySelector('[data-action="live-voice"], [data-live-voice], ' +
    'button[aria-label*="live voice" i], button[title*="live voice" i], button[aria-label*="voice mode" i], ' +
    'button[aria-label*="start voice" i]');
  if (!control || control.disabled) return 'missing';
  control.click();
  return 'clicked';
} catch (e) { return 'failed'; } })()"""

    val confirm: String = """(() => { try {$STATE
  return 'pending';
} catch (e) { return 'failed'; } })()"""

    /** Decodes evaluateJavascript's JSON result: a quoted string becomes its text, anything else stays as is. */
    fun unquote(raw: String?): String {
        val text = raw?.trim() ?: return ""
        if (text.length < 2 || !text.startsWith("\"") || !text.endsWith("\"")) return text
        return runCatching { JSONArray("[$text]").getString(0) }.getOrDefault(text)
    }
}
