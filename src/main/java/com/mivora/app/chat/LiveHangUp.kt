package com.mivora.app.chat

/**
 * Ends a live call from outside the page (the call notification's Hang-up). [userScript] runs
 * at document start, keeps the page's capture streams and exposes `window.__mivoRaHangUp`:
 * without `force` it clicks the page's own end-call control when there is one, otherwise (and
 * with `force`) it stops every captured track. It also answers `live()` and `failed` for
 * [VoiceLaunch].
 */
object LiveHangUp {

    val userScript: String = """(() => {
  if (window.top !== window || window.__mivoRaHangUp) return;
  const streams = new Set();
  let failed = false;
  const media = navigator.mediaDevices;
  if (media && media.getUserMedia) {
    const original = media.getUserMedia.bind(media);
    media.getUserMedia = async (constraints) => {
      try {
        const stream = await original(constraints);
        streams.add(stream);
        failed = false;
        return stream;
      } catch (e) { failed = true; throw e; }
    };
  }
  const live = () => {
    let count = 0;
    streams.forEach((s) => s.getTracks().forEach((t) => { if (t.readyState === 'live') count += 1; }));
    return count;
  };
  const hangUp = (force) => {
    if (!force) {
      const control = document.querySelector('[data-action="hang-up"], [data-action="end-call"], ' +
        'button[aria-label*="hang up" i], button[aria-label*="end call" i], button[title*="hang up" i], ' +
        'button[title*="end call" i], button[aria-label*="stop voice" i]');
      if (control && live() > 0) { control.click(); return 'clicked'; }
    }
    streams.forEach((s) => s.getTracks().forEach((t) => { try { t.stop(); } catch (e) {} }));
    streams.clear();
    return 'stopped';
  };
  hangUp.live = live;
  Object.defineProperty(hangUp, 'failed', { get: () => failed });
  window.__mivoRaHangUp = hangUp;
})();"""

    private const val SOFT = "window.__mivoRaHangUp && window.__mivoRaHangUp(false);"
    private const val FORCE = "window.__mivoRaHangUp && window.__mivoRaHangUp(true);"

    /** How long the page's own control gets before every track is stopped. */
    const val FORCE_AFTER_MS = 2_000L

    @Volatile
    private var current: Coordinator? = null

    /** Hang up the call of the current document, if any (the notification's action). */
    fun hangUp() {
        current?.hangUp()
    }

    /**
     * Runs the hang-up scripts through [runScript] and times the forced step with [schedule].
     * The newest coordinator is the one [LiveHangUp.hangUp] reaches.
     */
    class Coordinator(
        private val runScript: (String) -> Unit,
        private val schedule: (delayMs: Long, action: () -> Unit) -> Cancellable,
    ) {
        interface Cancellable {
            fun cancel()
        }

        private var pending: Cancellable? = null

        init {
            current = this
        }

        /** Ask the page to end the call, then force it if it is still live. */
        @Synchronized
        fun hangUp() {
            pending?.cancel()
            runScript(SOFT)
            pending = schedule(FORCE_AFTER_MS) {
                synchronized(this) { pending = null }
                runScript(FORCE)
            }
        }

        /** Drop a pending forced step (the document went away). */
        @Synchronized
        fun reset() {
            pending?.cancel()
            pending = null
        }
    }
}
