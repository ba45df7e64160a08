package com.brivelor.lecturecamera

/** 音声フォーマット（サンプリング周波数・チャンネル数・AudioSpecificConfig） */
class AacFormat(val rate: Int, val channels: Int, val asc: ByteArray)
