/*
 * Keeps the most recent ten minutes of AAC frames from a capture routine that subclasses run on
 * one background thread. start() launches a thread named after label that runs loop(), which feeds
 * frames in through add(). add() and frames() share the frames deque under its own lock, so the
 * capture thread can write while other threads copy time ranges. stop() clears running and
 * interrupts the thread, so loop() should check running and handle interruption to exit.
 */
package com.brivelor.lecturecamera

import android.util.Log
import java.io.IOException
import kotlin.collections.ArrayDeque

/**
 * バックグラウンド音声キャプチャの共通基底:
 *  - AACフレームのリングバッファ（直近 KEEP_US）を保持する
 *  - キャプチャ処理は loop() 1本に専念する
 */
abstract class AudioCapture(
    protected val onError: (String) -> Unit
) {
    companion object {
        const val TAG = "SegmentAudio"
        const val KEEP_US = 600_000_000L  // 直近10分
    }

    /** 音声フォーマット。派生クラスが設定する */
    @Volatile
    var format: AacFormat? = null
        protected set

    @Volatile
    protected var running = false
    private var thread: Thread? = null

    private val frames = ArrayDeque<AacFrame>()

    /** スレッド名・ログの接頭辞に使う識別ラベル */
    abstract val label: String

    fun start() {
        running = true
        thread = Thread({
            // Catching Throwable sends any failure in loop() to onError, which runs on the capture
            // thread.
            try { loop() } catch (e: Throwable) {
                // 失敗はログに残し、onError で呼び出し側へ通知する
                Log.w(TAG, "$label stopped: ${e.message}")
                onError("$label: ${e.message}")
            }
        }, label).apply { start() }
    }

    fun stop() {
        // running is cleared before the interrupt, so a loop woken from a blocking call sees that
        // it should exit.
        running = false
        thread?.interrupt()
        thread = null
    }

    /** 新しいフレームを追加し、直近 KEEP_US より古いものを捨てる */
    protected fun add(f: AacFrame) {
        synchronized(frames) {
            frames.addLast(f)
            // Only the head is checked, so frames are assumed to arrive in ascending tUs; for
            // example, a new frame at 700,000,000 gives a cutoff of 100,000,000.
            val cutoff = f.tUs - KEEP_US
            while (frames.isNotEmpty() && frames.first().tUs < cutoff) frames.removeFirst()
        }
    }

    /** 指定区間のフレームのコピーを返す */
    fun frames(fromUs: Long, toUs: Long): List<AacFrame> = synchronized(frames) {
        // Both bounds are inclusive, and the result is a new list the caller can use outside the
        // lock.
        frames.filter { it.tUs in fromUs..toUs }
    }

    /** キャプチャループ（例外は start() 側で捕捉） */
    @Throws(IOException::class)
    protected abstract fun loop()
}
