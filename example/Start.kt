/*
 * Drives MainActivity under Robolectric from a text script. Each line either sets up the simulated
 * device (Bluetooth state, permission, paired devices, printers that never connect, WhatsApp
 * packages), answers a pending permission request, closes the activity, or sends a method call the
 * way Dart would. Calls go through send, which dispatches on the engine's messenger and drains the
 * main looper. Print calls also get a fresh recording socket from printerSocket and wait in await,
 * because their reply can come later. Reply collects and prints each answer, and after every step
 * the activities the app started are printed and consumed.
 */
package ma.facturation.facturation_pro

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedOutputStream
import java.time.Duration
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

/** A Dart-side reply; with a label it is printed when it comes back on the main thread. */
class Reply(private val label: String? = null) : MethodChannel.Result {
    var done = false
    /**
     * code stays null on success, and value then holds the result. On an error, value holds the
     * message and errorDetails is dropped.
     */
    var code: String? = null
    var value: Any? = null

    private fun answer(code: String?, value: Any?) {
        this.code = code
        this.value = value
        done = true
        // Only script calls pass a label, so tests print nothing. A null value prints no trailing
        // text, e.g. "  thermal_printer.print -> TIMEOUT".
        label?.let { println("  $it -> ${code ?: "success"} ${value ?: ""}".trimEnd()) }
    }

    override fun success(result: Any?) = answer(null, result)
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        answer(errorCode, errorMessage)
    override fun notImplemented() = answer("notImplemented", null)
}

/** Sends a call from the Dart side to "facturation_pro/<channel>". */
fun MainActivity.send(channel: String, method: String, args: Map<String, Any?> = emptyMap(),
                      reply: Reply = Reply()): Reply {
    flutterEngine.dartExecutor.binaryMessenger
        .send("facturation_pro/$channel", MethodCall(method, args), reply)
    // Idling runs what the handler posted to the main looper, so a reply made there is already in
    // reply on return. Work done on another thread may still be pending, which is what await is
    // for.
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}

/** Runs the main thread until the reply comes; for a printer that does not answer, the clock moves. */
fun Reply.await(advanceClock: Boolean = false, seconds: Long = 60): Reply {
    // The limit is wall-clock time: seconds = 60 allows roughly 6000 rounds of 10 ms. With
    // advanceClock, each round moves Robolectric's clock by 1 s, so delayed main-looper tasks come
    // due without a real wait. The reply is returned even when not done, so callers check done.
    val until = System.currentTimeMillis() + seconds * 1000
    while (!done && System.currentTimeMillis() < until) {
        Thread.sleep(10)
        // An idle of zero seconds only runs tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(if (advanceClock) 1 else 0))
    }
    return this
}

/** A fresh printer socket (Robolectric shares one among devices) that records what it is sent. */
fun printerSocket(silent: Boolean = false): ByteArrayOutputStream {
    val received = ByteArrayOutputStream()
    ShadowBluetoothDevice.reset()
    val socket = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00")
        .createRfcommSocketToServiceRecord(UUID.randomUUID())
    // The overriding write keeps the bytes instead of piping them. The address above does not
    // matter, since the socket is shared.
    shadowOf(socket).setOutputStream(object : PipedOutputStream() {
        override fun write(b: ByteArray, off: Int, len: Int) = received.write(b, off, len)
    })
    // A blocked connect never completes, so a job to this printer only ends when the app gives up
    // on it.
    if (silent) shadowOf(socket).blockConnect()
    return received
}

fun pair(adapter: BluetoothAdapter, address: String, type: Int, name: String?) {
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setType(type)
    shadowOf(device).setName(name)
    // Adds to the existing bonded set rather than replacing it, so repeated pair calls accumulate
    // devices.
    shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
}

fun MainActivity.installWhatsApp(packageName: String, takesLink: Boolean) {
    val pm = shadowOf(packageManager)
    pm.installPackage(PackageInfo().also { it.packageName = packageName })
    // Without the link, only the package exists, and nothing in it resolves a whatsapp: view
    // intent.
    if (!takesLink) return
    val chat = ComponentName(packageName, "$packageName.Chat")
    pm.addActivityIfNotPresent(chat)
    // This filter lets an intent with a whatsapp: URI, aimed at this package, resolve to the Chat
    // activity.
    pm.addIntentFilterForActivity(chat, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("whatsapp")
    })
}

/** The user's answer to the last permission request, delivered as the system delivers it. */
fun MainActivity.answerPermission(granted: Boolean) {
    val permission = Manifest.permission.BLUETOOTH_CONNECT
    // Granting first makes a later permission check agree with the delivered result. A denial
    // revokes nothing; the permission step does that.
    if (granted) shadowOf(application).grantPermissions(permission)
    // Robolectric records a permission request as an activity started for result. Taking it here
    // consumes it, so a second answer finds nothing.
    val request = shadowOf(this).nextStartedActivityForResult ?: return println("  nothing asked")
    // Replying with the request's own intent carries its request code, so the activity gets this
    // as the result of its own request.
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(
            if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
}

/**
 * The host's part: builds MainActivity in Robolectric and plays the script named by -Dscript, a
 * step a line, printing each reply and what the device got.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so the channels exist
        // before the first step.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val app = shadowOf(activity.application)
        val permission = Manifest.permission.BLUETOOTH_CONNECT
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Addresses named by silent steps; a later print to one of them gets a blocked connect.
        val silent = mutableSetOf<String>()
        val script = System.getProperty("script") ?: error("give the script with -Dscript=FILE")
        for (line in File(script).readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println(line)
            val words = line.split(Regex("\\s+"))
            // arg is the second word, or empty for a one-word step.
            val arg = words.getOrElse(1) { "" }
            when (words[0]) {
                "bluetooth" -> {
                    // bluetooth absent makes the adapter unsupported and off, bluetooth on makes
                    // it supported and on, and any other word makes it supported but off.
                    ShadowBluetoothAdapter.setIsBluetoothSupported(arg != "absent")
                    shadowOf(adapter).setEnabled(arg == "on")
                }
                "permission" -> if (arg == "granted") app.grantPermissions(permission)
                                  else app.denyPermissions(permission)
                "paired" -> pair(adapter, arg, when (words[2]) {
                    "le" -> BluetoothDevice.DEVICE_TYPE_LE
                    "dual" -> BluetoothDevice.DEVICE_TYPE_DUAL
                    else -> BluetoothDevice.DEVICE_TYPE_CLASSIC
                }, words.drop(3).joinToString(" ").ifEmpty { null })
                "silent" -> silent += arg
                "whatsapp" -> activity.installWhatsApp(arg, words.getOrNull(2) == "link")
                "answer" -> activity.answerPermission(arg == "granted")
                "close" -> controller.pause().stop().destroy()
                "call" -> {
                    // "call <channel> <method> key=value | key=value"; print's bytes are text.
                    val args = line.split(" ", limit = 4).getOrElse(3) { "" }.split(" | ")
                        .filter { "=" in it }.associate {
                            // Only the first = splits, so values may contain =, and pieces without
                            // = are dropped. Example: "address=00:11:22:33:44:55 |
                            // bytes=Hi\nthere" gives the address string and the bytes of Hi, a
                            // newline and there.
                            val (key, value) = it.split("=", limit = 2)
                            // A literal backslash-n in the script becomes a newline, then the text
                            // is encoded as UTF-8.
                            key to if (key == "bytes") value.replace("\\n", "\n").toByteArray() else value
                        }
                    val reply = Reply("${words[1]}.${words[2]}")
                    // A print to an address named by silent gets a blocked socket, and await then
                    // advances the clock so the hang can end.
                    val silentPrinter = args["address"] in silent
                    // The recorder is set before sending, so the first write lands in it.
                    val received = if (words[2] == "print") printerSocket(silentPrinter) else null
                    activity.send(words[1], words[2], args, reply)
                    if (received != null) {
                        // Only print waits here; other calls rely on send's idle alone.
                        reply.await(silentPrinter)
                        if (received.size() > 0) println("  printer got: ${received.toString(Charsets.UTF_8)}")
                    }
                }
                else -> println("  unknown step")
            }
            // Runs what the step left posted, then drains every activity the app started, so each
            // start is printed once.
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(activity).nextStartedActivity ?: break
                println("  started ${intent.action} ${intent.data ?: ""} ${intent.`package` ?: ""}")
            }
        }
    }
}
