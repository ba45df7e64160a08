// STAND-IN for the tablet; it adds nothing to the app. A Robolectric device that starts the app as
// the tablet would, with the stand-in servers on loopback. stubs/run runs it: it does the steps in
// target/run/steps.txt (a user's taps and typing, and changes to the router and the backend), after
// each writing the shown texts to target/run/screen.txt and, where the host can draw
// (robolectric.graphicsMode=NATIVE), a PNG of the screen to target/screens/.
package stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.util.Range
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.Button
import android.widget.Checkable
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.brivelor.lecturecamera.TendaRouter
import com.brivelor.lecturecamera.WallBackendStore
import com.google.zxing.client.android.Intents
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h800dp-land-mdpi")
class DeviceRun {
    private val app = RuntimeEnvironment.getApplication()
    private val out = PrintStream(File("target/run/screen.txt"), "UTF-8")
    private val services = LinkedHashMap<String, org.robolectric.android.controller.ServiceController<out Service>>()
    private lateinit var activity: Activity
    private lateinit var controller: ActivityController<Activity>
    private lateinit var backend: WallBackendStub
    private lateinit var router: TendaRouterStub
    private var gateway = ""
    private var ssid = ""
    private var toasts = 0
    private var starts = 0

    @Test
    fun run() {
        ShadowLog.stream = PrintStream(File("target/run/log.txt"))
        val steps = File("target/run/steps.txt").readLines().map { it.trim() }.filter { it.isNotEmpty() }
        backend = WallBackendStub(File("target/run/backend"), File("target/run/downloads").apply { mkdirs() }).start()
        // The real server hands out a Tailscale auth key; so does this one, in the run.
        backend.tailscaleAuthKey = "tskey-auth-" + java.util.UUID.randomUUID().toString().replace("-", "")
        router = TendaRouterStub().start()
        val camera = HikvisionCameraStub(CAMERA_USER, CAMERA_PASSWORD).start()
        try {
            setUpDevice()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            controller = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
            activity = controller.get()
            settle(1.0)
            show(0, "start")
            steps.forEachIndexed { i, step ->
                (try { perform(step) } catch (e: Exception) { "failed: $e" })?.let { out.println("!! $step: $it") }
                settle(0.5)
                show(i + 1, step)
            }
            controller.pause().stop().destroy()
            services.values.forEach { it.destroy() }
        } catch (e: Throwable) {
            out.println("!! the app stopped: " + generateSequence(e) { it.cause }.joinToString("\n   caused by: ")); throw e
        } finally {
            out.flush(); camera.stop(); router.stop(); backend.stop()
        }
    }

    /** Wi-Fi to the classroom router (gateway 127.0.0.1), an ANDROID_ID, a back camera, its
     *  encoders, storage, the camera's address and login in the app's settings, and the
     *  permissions granted. */
    private fun setUpDevice() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions.orEmpty())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        followRouter()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        TabletHardware.addMicrophone()
        TabletHardware.addAacCodecs()
        runCatching {
            val back = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(back).apply {
                set(CC.LENS_FACING, CC.LENS_FACING_BACK)
                set(CC.SENSOR_ORIENTATION, 0)
                set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CC.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CC.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
                set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
                set(CC.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                    for (f in intArrayOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, 0x21 /* JPEG */))
                        addOutputSize(f, Size(1920, 1080)).addOutputSize(f, Size(1280, 720)) }.build())
            }
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        }.onFailure { out.println("(no back camera on this host: $it)") }
        // Its storage is this machine's disk, where the app's files are.
        fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        for (d in listOf(app.filesDir, File(app.filesDir, "lecture_pending")))
            ShadowStatFs.registerStats(d, blocks(d.totalSpace), blocks(d.freeSpace), blocks(d.usableSpace))
        WallBackendStore.saveCameraIp(app, "127.0.0.2")
        WallBackendStore.saveCameraLogin(app, CAMERA_USER, CAMERA_PASSWORD)
    }

    /** On the router's Wi-Fi, the tablet follows it as DHCP and the Wi-Fi would: its default
     *  gateway is where the router answers, its Wi-Fi name the router's. */
    private fun followRouter() {
        val (ip, name) = synchronized(router) { router.listensAt to router.wifi.getValue("wifiSSID") }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        if (ip != gateway) shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            interfaceName = "wlan0"
            addRoute(RouteInfo(null as IpPrefix?, InetAddress.getByName(ip), "wlan0"))
        })
        if (name != ssid) shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(name) })
        gateway = ip
        ssid = name
    }

    /** The system screens the app opens: on "install unknown apps" the owner allows this app. */
    private fun systemScreens() {
        while (true) {
            val screen = shadowOf(app).nextStartedActivity ?: break
            if (screen.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        }
    }

    /** Does one step; returns what went wrong, or null. */
    private fun perform(step: String): String? {
        val arg = step.substringAfter(':', "")
        when (step.substringBefore(':')) {
            "tap" -> return click(find(arg) { it is TextView || it.contentDescription != null }
                ?: return "nothing named \"$arg\" to tap in the top window")
            "type" -> {
                val name = arg.substringBefore('=')
                val field = find(name) { it is EditText } as? EditText ?: return "no field \"$name\" in the top window"
                field.requestFocus()
                field.setText(arg.substringAfter('=', ""))
            }
            "wait" -> settle(arg.toDoubleOrNull() ?: return "wait needs seconds")
            "qr" -> {
                val scan = shadowOf(activity).nextStartedActivityForResult ?: return "no QR scan is open"
                shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent()
                    .putExtra(Intents.Scan.RESULT, arg).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"))
            }
            "router" -> when (arg) {
                "new" -> {
                    // The owner puts in a factory-new router and joins its Wi-Fi in the system's
                    // settings, away from the app, then comes back to it.
                    controller.pause().stop()
                    router.factoryNew(NEW_ROUTER_LAN)
                    followRouter()
                    controller.restart().resume()
                }
                "clash" -> {
                    // The router joins a hotspot that gives out the classroom's addresses and
                    // restarts at another address; the step lasts the half minute that takes.
                    router.clash(CLASH_LAN)
                    settle(30.0)
                }
                else -> return "router:new or router:clash"
            }
            "server" -> backend.answering = when (arg) {
                "off" -> false
                "on" -> true
                else -> return "server:off or server:on"
            }
            else -> return "unknown step (tap:, type:, wait:, qr:, router:, server:)"
        }
        return null
    }

    /** A view of the top window with id name [name], or that text, hint or description (the whole,
     *  else its start, else a part; any case). */
    private fun find(name: String, kind: (View) -> Boolean): View? {
        val all = shown(windows().last { !isPopup(it) }).filter { kind(it) && target(it) != null }
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        all.firstOrNull { id != 0 && it.id == id }?.let { return it }
        fun labels(v: View) = listOfNotNull((v as? TextView)?.text, (v as? TextView)?.hint, v.contentDescription,
            runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull())
            .map { it.toString().trim() }
        for (match in listOf<(String) -> Boolean>({ it.equals(name, true) }, { it.startsWith(name, true) },
                { it.contains(name, true) })) {
            all.firstOrNull { v -> labels(v).any(match) }?.let { return it }
        }
        return null
    }

    private fun shown(v: View): List<View> = if (!v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    /** What a finger on [v] reaches: itself or the nearest clickable parent or list item. */
    private fun target(v: View): View? = generateSequence(v) { it.parent as? View }
        .firstOrNull { it.isClickable || it.hasOnClickListeners() || it.parent is AdapterView<*> || it is EditText }

    private fun click(v: View): String? {
        val t = target(v)!!
        if (!t.isEnabled) return "it is disabled"
        val list = t.parent as? AdapterView<*>
        if (!t.isClickable && list != null) {
            val pos = list.getPositionForView(t)
            list.performItemClick(t, pos, list.getItemIdAtPosition(pos))
        } else t.performClick()
        return null
    }

    /** The shown windows, bottom (the activity) to top (the newest dialog). */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** A popup on a window (a field's error, say): a finger reaches the window under it. */
    private fun isPopup(w: View) = (w.layoutParams as? WindowManager.LayoutParams)?.type in
        WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.LAST_SUB_WINDOW

    /** Lets the main looper, background threads and started services run for [seconds]; the
     *  tablet's clock keeps pace with this machine's. */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        var last = System.currentTimeMillis()
        do {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
            last = now
            runServices()
            followRouter()
            systemScreens()
        } while (now < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts and stops the app's services as Android would. */
    private fun runServices() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedService ?: break
            val name = i.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
            c.withIntent(i).startCommand(0, ++starts)
        }
        while (true) services.remove(sa.nextStoppedService?.component?.className ?: break)?.destroy()
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /** Prints the shown texts, window by window, and saves the screen as a PNG. */
    private fun show(n: Int, step: String) {
        out.println("\n==== %02d %s ====".format(n, step))
        val wins = windows()
        wins.forEachIndexed { i, w ->
            out.println(if (i == 0) "-- screen --" else if (isPopup(w)) "-- popup --" else "-- dialog --")
            shown(w).mapNotNull(::line).forEach(out::println)
        }
        if (ShadowToast.shownToastCount() > toasts) out.println("-- toast -- " + ShadowToast.getTextOfLatestToast())
        toasts = ShadowToast.shownToastCount()
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            if (n == 0) out.println("(no screenshots: this host cannot draw)")
            return out.flush()
        }
        val bmp = Bitmap.createBitmap(wins[0].width, wins[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        wins.forEachIndexed { i, w ->
            if (i > 0) canvas.drawColor(0x88000000.toInt())
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            canvas.save()
            // A window the host did not place (a dialog) sits in the middle, as its gravity asks.
            canvas.translate(if (at[0] == 0) (bmp.width - w.width) / 2f else at[0].toFloat(),
                if (at[1] == 0) (bmp.height - w.height) / 2f else at[1].toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screens/%02d-%s.png".format(n, step.replace(Regex("[^\\w.=-]+"), "_").take(60)))
        file.parentFile.mkdirs(); file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("(screen saved: ${file.path})")
        out.flush()
    }

    private fun line(v: View): String? = when (v) {
        is EditText -> "field \"${v.hint ?: ""}\": ${v.text}" + (v.error?.let { "  ! $it" } ?: "")
        is CompoundButton, is CheckedTextView -> (if ((v as Checkable).isChecked) "(x) " else "( ) ") + (v as TextView).text
        is Button -> "[ ${v.text} ]" + if (v.isEnabled) "" else " (disabled)"
        is TextView -> v.text.toString().takeIf { it.isNotBlank() }?.let { if (v.hasOnClickListeners()) "[ $it ]" else it }
        else -> v.contentDescription?.takeIf { v.isClickable }?.let { "[ $it ]" }
    }

    companion object {
        const val NEW_ROUTER_LAN = "127.0.5.1"
        const val CLASH_LAN = "127.0.1.1"
        const val ANDROID_ID = "5a7e0c1d2b3f4a69"
        const val CAMERA_USER = "admin"
        const val CAMERA_PASSWORD = "Classroom-cam1"
    }
}
