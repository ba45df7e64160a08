package com.brivelor.lecturecamera

import android.os.SystemClock

/** Elapsed realtime in microseconds. */
fun elapsedUs(): Long = SystemClock.elapsedRealtimeNanos() / 1000
