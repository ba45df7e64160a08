/*
 * Defines how a camera backend works with the recorder: check isAvailable(), start the preview,
 * then write segments with startSegment and stopSegment or rollSegment, and call release() at the
 * end. Preview hooks and finishSegment do nothing by default.
 */
package com.brivelor.lecturecamera

import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.io.File

/**
 * 録画に使うカメラ源の共通インターフェース。
 */
interface CameraSource {
    /** 選択UI・ログに出す表示名 */
    val label: String

    /** プレビュー表示に対応しているか */
    val supportsPreview: Boolean

    /** 選択UIに載せてよいか */
    suspend fun isAvailable(): Boolean

    /** プレビューを開始する */
    fun start(lifecycleOwner: LifecycleOwner, previewView: PreviewView?)

    /** プレビュー表示先を取り付ける。既定実装は何もしない */
    fun attachPreview(previewView: PreviewView) {}

    /** プレビューを一時的に外す。既定実装は何もしない */
    fun detachPreview() {}

    /** セグメント録画を開始する */
    fun startSegment(outputFile: File)

    /** 現行セグメントを閉じる */
    suspend fun stopSegment()

    /**
     * 区切り点で現行セグメントを nextFile へ継続する（ロールオーバー）。
     * 既定実装は stop→start
     */
    suspend fun rollSegment(nextFile: File) {
        // Because stop finishes before the next start, the default roll can leave a gap between
        // the two files.
        stopSegment()
        startSegment(nextFile)
    }

    /** 現行セグメントを file として確定する。既定実装は何もしない */
    suspend fun finishSegment(file: File) {}

    /** ソース資源を開放する。完全終了時に呼ぶ */
    fun release()
}
