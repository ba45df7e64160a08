/*
 * Records video segments to files with CameraX and can feed a live preview at the same time. start
 * fetches the process camera provider asynchronously, then on the main executor builds a
 * Recorder-backed VideoCapture and a Preview and binds both to the lifecycle, trying the back
 * camera before the front. startSegment records to a file, or parks the file until that listener
 * has run. stopSegment stops the recording and suspends until the Finalize event arrives. release
 * stops any recording and unbinds everything.
 */
package com.brivelor.lecturecamera

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/**
 * Records from the back camera (falling back to the front one) and binds a [Preview]
 * for the live viewfinder.
 */
class LocalCameraSource(
    private val context: Context,
    private val withSound: Boolean = true,
    private val onError: (String) -> Unit,
) : CameraSource {

    override val label = "local camera"
    override val supportsPreview = true

    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    /**
     * Completed by the recording listener on Finalize, so stopSegment can wait until the output
     * file is closed.
     */
    private var finalizeSignal: CompletableDeferred<Unit>? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    // A segment asked for before the camera was bound; start's listener begins it.
    private var pendingFile: File? = null

    override suspend fun isAvailable(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    override fun start(lifecycleOwner: LifecycleOwner, previewView: PreviewView?) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            val provider = try {
                cameraProviderFuture.get()
            } catch (e: Exception) {
                // get wraps a failure in an ExecutionException, so the cause usually carries the
                // useful message.
                onError("No usable local camera: ${e.cause?.message ?: e.message}"); return@addListener
            }
            cameraProvider = provider
            val recorder = Recorder.Builder().build()
            val capture = VideoCapture.withOutput(recorder)
            videoCapture = capture

            val previewUseCase = Preview.Builder().build().also { p ->
                previewView?.let { p.setSurfaceProvider(it.surfaceProvider) }
            }
            preview = previewUseCase

            // Clears this provider's earlier bindings, so a repeated start replaces the use cases
            // instead of adding to them.
            provider.unbindAll()
            try {
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    capture,
                    previewUseCase,
                )
            } catch (e: Exception) {
                // Reached when binding the back camera throws, for example on a device without
                // one.
                try {
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        capture,
                        previewUseCase,
                    )
                } catch (e2: Exception) {
                    onError("No usable local camera: ${e2.message}")
                }
            }
            // Begins a segment that an early startSegment parked. The field is cleared first so
            // that file is started only once.
            pendingFile?.let { pendingFile = null; startSegment(it) }
        }, ContextCompat.getMainExecutor(context))
    }

    override fun attachPreview(previewView: PreviewView) {
        preview?.setSurfaceProvider(previewView.surfaceProvider)
    }

    override fun detachPreview() {
        preview?.setSurfaceProvider(null)
    }

    @SuppressLint("MissingPermission")
    override fun startSegment(outputFile: File) {
        // videoCapture is set only once the provider listener in start has run on the main thread,
        // so an early call is kept for that listener to start.
        val vc = videoCapture ?: run {
            // Only the latest early request is kept. A second call before binding replaces the
            // first file.
            pendingFile = outputFile; return
        }
        val outputOptions = FileOutputOptions.Builder(outputFile).build()

        val signal = CompletableDeferred<Unit>()
        finalizeSignal = signal

        val pending: PendingRecording = vc.output.prepareRecording(context, outputOptions)
        // Audio must be enabled on the PendingRecording before start is called.
        if (withSound) pending.withAudioEnabled()
        recording = pending.start(ContextCompat.getMainExecutor(context)) { event ->
            if (event is VideoRecordEvent.Finalize) {
                if (event.hasError()) {
                    onError("Local camera recording error: ${event.error}")
                }
                // Completed on error too, so stopSegment never waits forever on a failed
                // recording.
                signal.complete(Unit)
            }
        }
    }

    override suspend fun stopSegment() {
        // Returns at once when nothing is recording, including while a segment is still parked for
        // start's listener.
        val rec = recording ?: return
        val signal = finalizeSignal
        rec.stop()
        // Suspends until Finalize, so the file is complete when this returns. The fields are
        // cleared only afterwards.
        signal?.await()
        recording = null
        finalizeSignal = null
    }

    override fun release() {
        try {
            // Does not wait for Finalize, and any failure is swallowed so the unbinding below
            // still runs.
            recording?.stop()
        } catch (t: Throwable) { /* ignore */ }
        recording = null
        pendingFile = null
        cameraProvider?.unbindAll()
        cameraProvider = null
        videoCapture = null
        preview = null
    }
}
