/*
 * Runs a full-screen camera preview and decodes QR codes from its frames, returning either the
 * decoded text or bytes rebuilt from a stream of animated QR frames. onResume starts a background
 * handler thread and opens the camera once the TextureView surface exists. When the device opens,
 * a session feeds both the preview and an ImageReader, and each reader frame is decoded on that
 * thread and passed to handleDecodedQrText. The deliveredResult flag allows only one result and
 * finish per activity. onPause must close the camera before stopping the thread, because
 * closeCamera posts the reader close to that thread.
 */
package com.welvator.app.ui.qr

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.transport.qr.AnimatedQrTransferController

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Dedicated live-camera QR scanner for WelvaTor secure contact onboarding.
 *
 * On-device camera pipeline:
 * - Camera2 back-camera preview through a [TextureView]
 * - [ImageReader] YUV frame capture for QR decoding
 * - [QRCodeReader] decode from luminance plane (with simple 90deg rotation retry)
 */
public class QrScannerActivity : ComponentActivity() {
    public companion object {
        /**
         * Result key for the raw QR text in single-contact mode.
         */
        public const val EXTRA_SCANNED_QR: String = "com.welvator.app.EXTRA_SCANNED_QR"
        
        // Fountain streaming configs
        public const val EXTRA_SCAN_MODE: String = "com.welvator.app.EXTRA_SCAN_MODE"
        public const val EXTRA_RECONSTRUCTED_BYTES: String = "com.welvator.app.EXTRA_RECONSTRUCTED_BYTES"
        public const val EXTRA_FOUNTAIN_FRAMES_SCANNED: String = "com.welvator.app.EXTRA_FOUNTAIN_FRAMES_SCANNED"
        
        /**
         * Any other value of EXTRA_SCAN_MODE acts as single-contact, because handleDecodedQrText
         * only checks for the fountain value.
         */
        public const val MODE_SINGLE_CONTACT: String = "single_contact"
        public const val MODE_FOUNTAIN_STREAM: String = "fountain_stream"

        /**
         * Used for the preview buffer and the ImageReader alike, so decoded frames are 640x480
         * before any rotation.
         */
        private const val SCAN_WIDTH: Int = 640
        private const val SCAN_HEIGHT: Int = 480
        /**
         * With two buffers and acquireLatestImage, older frames are dropped while one is still
         * being decoded.
         */
        private const val MAX_READER_IMAGES: Int = 2
        private const val THREAD_JOIN_TIMEOUT_MS: Long = 1_000L
        /**
         * Longest time closeCamera blocks the main thread waiting for an open already in progress.
         */
        private const val CAMERA_OPEN_WAIT_MS: Long = 2_500L
        /**
         * ARGB values, so the overlay is black with partial alpha and the preview shows through
         * it.
         */
        private const val OVERLAY_BG_COLOR: Int = 0xAA000000.toInt()
        private const val TEXT_COLOR_WHITE: Int = 0xFFFFFFFF.toInt()
        private const val TITLE_TEXT_SIZE_SP: Float = 16f
    }

    private lateinit var textureView: TextureView
    private lateinit var statusLabel: TextView

    /**
     * These are written on the camera thread by the open and session callbacks, and cleared on the
     * main thread in closeCamera.
     */
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    /** Counted down once the camera being opened reports back; closeCamera waits on it. */
    @Volatile
    private var pendingCameraOpen: CountDownLatch? = null

    /**
     * Set once through compareAndSet and never reset, so later frames cannot post a second result.
     */
    private val deliveredResult: AtomicBoolean = AtomicBoolean(false)
    private var scanMode: String = MODE_SINGLE_CONTACT
    /**
     * Non-null only in fountain mode with an active crypto backend.
     */
    private var fountainController: AnimatedQrTransferController? = null

    private val qrReader: QRCodeReader = QRCodeReader()
    /**
     * TRY_HARDER makes the reader spend more time per frame in exchange for better detection.
     */
    private val decodeHints: Map<DecodeHintType, Boolean> = mapOf(DecodeHintType.TRY_HARDER to true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val hasCameraPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        // Finishing without setResult leaves the caller with the default cancelled result.
        if (!hasCameraPermission) {
            finish()
            return
        }

        scanMode = intent.getStringExtra(EXTRA_SCAN_MODE) ?: MODE_SINGLE_CONTACT
        if (scanMode == MODE_FOUNTAIN_STREAM) {
            // Fountain mode needs the crypto backend to build its decoder, so the scanner closes
            // when none is active.
            val cryptoBackend = WelvaTorServiceLocator.activeCryptoOrNull
            if (cryptoBackend == null) {
                finish()
                return
            }
            fountainController = AnimatedQrTransferController(
                AnimatedQrTransferController.coreFountainDecoderBridge(cryptoBackend),
            )
        }

        // The layout is built after scanMode is known, because the status label's first text
        // depends on it.
        setContentView(buildScannerLayout())
    }

    override fun onResume() {
        super.onResume()
        startCameraThread()
        // On a resume after a pause, the TextureView may still hold its surface and will not call
        // the listener again, so the camera is opened directly.
        if (textureView.isAvailable) {
            openBackCamera(textureView.surfaceTexture)
        } else {
            textureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        // closeCamera runs first because it posts the reader close to the camera handler, which
        // must still be alive.
        closeCamera()
        stopCameraThread()
        super.onPause()
    }

    private fun buildScannerLayout(): FrameLayout {
        textureView = TextureView(this)
        val root = FrameLayout(this).apply {
            addView(textureView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The padding values are raw pixels.
            setPadding(48, 72, 48, 72)
            setBackgroundColor(OVERLAY_BG_COLOR)
        }

        statusLabel = TextView(this).apply {
            text = if (scanMode == MODE_FOUNTAIN_STREAM) {
                "Point camera at Animated Fountain QR stream (0 frames)"
            } else {
                "Point camera at a Sasayaki Contact QR code"
            }
            setTextColor(TEXT_COLOR_WHITE)
            textSize = TITLE_TEXT_SIZE_SP
            gravity = Gravity.CENTER
        }

        val cancelButton = Button(this).apply {
            text = "Cancel"
            setOnClickListener {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }

        controls.addView(statusLabel, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        controls.addView(cancelButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        root.addView(controls, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ))
        return root
    }

    private fun startCameraThread() {
        // A new thread is started on every resume, and stopCameraThread discards it on pause.
        val thread = HandlerThread("WelvaTorQrCamera").also { it.start() }
        cameraThread = thread
        cameraHandler = Handler(thread.looper)
    }

    private fun stopCameraThread() {
        // quitSafely still runs messages already posted, such as the reader close. The join is
        // bounded so a stuck thread cannot block onPause indefinitely.
        cameraThread?.quitSafely()
        runCatching {
            cameraThread?.join(THREAD_JOIN_TIMEOUT_MS)
        }
        cameraThread = null
        cameraHandler = null
    }

    private val surfaceTextureListener: TextureView.SurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                openBackCamera(surface)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

            // Returning true tells the TextureView it may release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
        }

    private fun openBackCamera(surfaceTexture: SurfaceTexture?) {
        val manager = getSystemService(CameraManager::class.java)
        val cameraId = findPreferredCameraId(manager)
        // A missing surface, camera service or camera ends the scanner rather than showing a blank
        // preview.
        if (surfaceTexture == null || manager == null || cameraId == null) {
            finish()
            return
        }

        // The latch is published before openCamera, so closeCamera can wait for an open whose
        // callback has not yet arrived.
        val opening = CountDownLatch(1).also { pendingCameraOpen = it }
        runCatching {
            @Suppress("MissingPermission")
            manager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    // The latch is released in finally, so a throw from startPreviewSession cannot
                    // leave closeCamera waiting its full timeout.
                    override fun onOpened(camera: CameraDevice) {
                        cameraDevice = camera
                        try {
                            startPreviewSession(camera, surfaceTexture)
                        } finally {
                            opening.countDown()
                        }
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                        cameraDevice = null
                        opening.countDown()
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close()
                        cameraDevice = null
                        opening.countDown()
                        // finish must run on the UI thread, but this callback runs on the camera
                        // handler thread.
                        runOnUiThread { finish() }
                    }
                },
                cameraHandler,
            )
        }.onFailure {
            // openCamera threw, so no callback will come and the latch is released here.
            opening.countDown()
            finish()
        }
    }

    /**
     * Returns the first back-facing camera, otherwise the first camera listed, or null when there
     * are none. For example, ids "0" (front) and "1" (back) give "1".
     */
    private fun findPreferredCameraId(manager: CameraManager?): String? {
        val cameraIds = manager?.cameraIdList ?: emptyArray()
        return cameraIds.firstOrNull { id ->
            val characteristics = manager?.getCameraCharacteristics(id)
            val facing = characteristics?.get(CameraCharacteristics.LENS_FACING)
            facing == CameraCharacteristics.LENS_FACING_BACK
        } ?: cameraIds.firstOrNull()
    }

    private fun startPreviewSession(camera: CameraDevice, surfaceTexture: SurfaceTexture) {
        surfaceTexture.setDefaultBufferSize(SCAN_WIDTH, SCAN_HEIGHT)
        val previewSurface = Surface(surfaceTexture)

        // Plane 0 of YUV_420_888 is the luminance plane that the decoder reads.
        imageReader = ImageReader.newInstance(
            SCAN_WIDTH,
            SCAN_HEIGHT,
            ImageFormat.YUV_420_888,
            MAX_READER_IMAGES,
        ).also { reader ->
            reader.setOnImageAvailableListener(
                { availableReader ->
                    processNextFrame(availableReader)
                },
                cameraHandler,
            )
        }

        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(previewSurface)
            // Both targets receive every frame of the repeating request, so the decoder sees what
            // the preview shows.
            addTarget(imageReader!!.surface)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }

        camera.createCaptureSession(
            listOf(previewSurface, imageReader!!.surface),
            object : CameraCaptureSession.StateCallback() {
                // A camera access error from setRepeatingRequest closes the scanner, as a failed
                // configuration does; a session already closed by onPause is left as it is.
                override fun onConfigured(session: CameraCaptureSession) {
                    // The session is stored before the request starts, so closeCamera can close it
                    // even if the repeating request fails.
                    captureSession = session
                    runCatching {
                        session.setRepeatingRequest(request.build(), null, cameraHandler)
                    }.onFailure {
                        // Other failures are ignored, such as the session having already been
                        // closed.
                        if (it is CameraAccessException) runOnUiThread { finish() }
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    runOnUiThread { finish() }
                }
            },
            cameraHandler,
        )
    }

    private fun processNextFrame(reader: ImageReader) {
        // acquireLatestImage discards any older queued frame and returns null when none is ready.
        val image = reader.acquireLatestImage() ?: return
        try {
            // Frames keep arriving until onPause after a result is sent; they are only drained and
            // closed.
            if (deliveredResult.get()) {
                return
            }

            val text = decodeQrFromYuvImage(image)
            if (text == null) {
                return
            }

            handleDecodedQrText(text)
        } finally {
            // Each acquired image must be closed, or the reader's two buffers fill up and stop
            // delivering frames.
            image.close()
        }
    }

    private fun handleDecodedQrText(text: String) {
        val fountainDecoder = fountainController
        if (scanMode == MODE_FOUNTAIN_STREAM && fountainDecoder != null) {
            val reconstructed = fountainDecoder.onScannedQrText(text)
            // Progress is read after the frame has been fed, so the label reflects that frame.
            val progress = fountainDecoder.progress.value
            // For example, a fraction of 0.375 becomes 37, because toInt truncates.
            val pct = (progress.progressFraction * 100.0f).toInt()
            
            runOnUiThread {
                statusLabel.text = "Fountain QR: ${progress.receivedUniqueFrames}/${progress.minRequiredFrames} frames (${pct}%)"
            }
            
            // compareAndSet ensures that if two frames both complete the data, only one result is
            // sent.
            if (reconstructed != null && deliveredResult.compareAndSet(false, true)) {
                runOnUiThread {
                    val resultIntent = Intent()
                        .putExtra(EXTRA_RECONSTRUCTED_BYTES, reconstructed)
                        .putExtra(EXTRA_FOUNTAIN_FRAMES_SCANNED, progress.receivedUniqueFrames)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
        } else {
            if (deliveredResult.compareAndSet(false, true)) {
                runOnUiThread {
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SCANNED_QR, text))
                    finish()
                }
            }
        }
    }

    private fun decodeQrFromYuvImage(image: Image): String? {
        val luminancePlane = image.planes.firstOrNull() ?: return null
        val width = image.width
        val height = image.height
        val rowStride = luminancePlane.rowStride
        val source = luminancePlane.buffer
        // The copy includes any row padding, which extractTightYPlane removes.
        val rawBytes = ByteArray(source.remaining())
        source.get(rawBytes)

        // The upright frame is tried first, and a 90-degree rotation is tried only when that
        // fails.
        val yBytes = extractTightYPlane(rawBytes, width, height, rowStride)
        tryDecodeLuminance(yBytes, width, height)?.let { return it }

        val rotated90 = rotateCw90(yBytes, width, height)
        // The rotated image is height pixels wide, so the dimensions are passed swapped.
        return tryDecodeLuminance(rotated90, height, width)
    }

    /**
     * The whole array is the crop, with no horizontal flip.
     */
    private fun tryDecodeLuminance(yBytes: ByteArray, width: Int, height: Int): String? {
        val source = PlanarYUVLuminanceSource(
            yBytes,
            width,
            height,
            0,
            0,
            width,
            height,
            false,
        )
        val bitmap = BinaryBitmap(HybridBinarizer(source))

        // reset clears state left from the previous decode on the shared reader. A frame without a
        // readable code throws, which getOrNull turns into null.
        return runCatching {
            qrReader.reset()
            qrReader.decode(bitmap, decodeHints).text
        }.getOrNull()
    }

    /**
     * Drops row padding by copying width bytes from the start of each stride-long row. For
     * example, with width 640 and rowStride 704, row 2 is read from 1408 and written at 1280. A
     * short last row is clamped, and rows missing from the buffer stay zero.
     */
    private fun extractTightYPlane(
        raw: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
    ): ByteArray {
        val output = ByteArray(width * height)
        for (row in 0 until height) {
            val srcOffset = row * rowStride
            val length = minOf(width, raw.size - srcOffset)
            if (length <= 0) {
                continue
            }
            System.arraycopy(raw, srcOffset, output, row * width, length)
        }
        return output
    }

    /**
     * Pixel (x, y) moves to (height-1-y, x) in an image that is height pixels wide. For example,
     * with width 4 and height 2, source (0, 0) lands at index 0*2+1 = 1.
     */
    private fun rotateCw90(src: ByteArray, width: Int, height: Int): ByteArray {
        val dst = ByteArray(src.size)
        for (y in 0 until height) {
            val srcRow = y * width
            for (x in 0 until width) {
                val dstX = height - 1 - y
                val dstY = x
                dst[dstY * height + dstX] = src[srcRow + x]
            }
        }
        return dst
    }

    private fun closeCamera() {
        // A camera still opening is waited for, so it is closed here and not left open once its
        // thread stops.
        runCatching { pendingCameraOpen?.await(CAMERA_OPEN_WAIT_MS, TimeUnit.MILLISECONDS) }
        runCatching { captureSession?.close() }
        runCatching { cameraDevice?.close() }
        // The reader is closed on the camera thread, after any frame being read there.
        val reader = imageReader
        // post returns false when the handler is null or its looper has quit, and then the reader
        // is closed directly.
        if (cameraHandler?.post { runCatching { reader?.close() } } != true) {
            runCatching { reader?.close() }
        }
        captureSession = null
        cameraDevice = null
        imageReader = null
    }
}
