package com.brivelor.lecturecamera

/** 音声フレーム（タイムスタンプ tUs と AAC データ） */
class AacFrame(val tUs: Long, val data: ByteArray)
