/*
 * Checks MainActivity's two channels through the engine's messenger. activation opens a WhatsApp
 * chat, and thermal_printer lists paired Bluetooth printers, prints raw bytes and opens Bluetooth
 * settings. Each test gets a new activity, made ready by start with Bluetooth on, then sets up
 * permission, paired devices and sockets with the helpers from Start.kt and sends calls. Print
 * replies can come later and are waited for with await. The assertions fix the reply codes and
 * values, the intents started and the bytes a printer socket receives.
 */
package ma.facturation.facturation_pro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC
import android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL
import android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE
import android.provider.Settings
import app.resources.ResourceIds
import base.BaseCallback
import callbacks.TripleArgCallback
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so every test builds its own controller; start sets it
     * up.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val printer = "00:11:22:33:44:55"

    @Before
    fun start() {
        activity = controller.setup().get()
        // Bluetooth starts on; tests that need it off or unsupported change it themselves.
        shadowOf(adapter).setEnabled(true)
    }

    private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    private fun printer(method: String) = activity.send("thermal_printer", method)

    /**
     * By default this prints "ok" to the paired printer address, and either argument can be
     * overridden, including with null, to reach the validation.
     */
    private fun print(bytes: Any? = "ok".toByteArray(), address: String? = printer) =
        activity.send("thermal_printer", "print", mapOf("address" to address, "bytes" to bytes))

    /**
     * Returns only the reply's value: the result on success, or the message on an error.
     */
    private fun whatsapp(phone: String? = "+212 6-12", text: String? = "Bonjour & merci") =
        activity.send("activation", "openWhatsAppChat", mapOf("phone" to phone, "text" to text)).value

    @Test
    fun startServesBothChannelsAndLeavesOtherMethodsUnimplemented() {
        // A null phone is refused, settings succeeds with no code, and an unknown method on either
        // channel is not implemented.
        assertEquals("invalid_request", whatsapp(phone = null))
        assertNull(printer("settings").code)
        assertEquals("notImplemented", activity.send("activation", "other").code)
        assertEquals("notImplemented", printer("other").code)
    }

    @Test
    fun whatsappOpensTheFirstPackageThatTakesTheLink() {
        activity.installWhatsApp("com.whatsapp", takesLink = false)
        activity.installWhatsApp("com.whatsapp.w4b", takesLink = true)
        assertEquals("opened", whatsapp())
        val intent = shadowOf(activity).nextStartedActivity
        // Worked example: "+212 6-12" keeps only its digits, giving 212612, and in the text a
        // space becomes %20 and & becomes %26.
        assertEquals("whatsapp://send?phone=212612&text=Bonjour%20%26%20merci", intent.dataString)
        // The first package has no activity that takes the link, so the second one is chosen.
        assertEquals("com.whatsapp.w4b", intent.`package`)
    }

    @Test
    fun whatsappSaysWhyItDidNotOpen() {
        // No package installed gives whatsapp_not_installed, and a package with no link activity
        // gives launch_failed. A phone with no digits, or blank or null text, gives
        // invalid_request. None of these starts an activity.
        assertEquals("whatsapp_not_installed", whatsapp())
        activity.installWhatsApp("com.whatsapp", takesLink = false)
        assertEquals("launch_failed", whatsapp())
        assertEquals("invalid_request", whatsapp(phone = "+ -"))
        assertEquals("invalid_request", whatsapp(text = " "))
        assertEquals("invalid_request", whatsapp(text = null))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pairedDevicesListsClassicDevicesByName() {
        grant()
        pair(adapter, "00:00:00:00:00:09", DEVICE_TYPE_CLASSIC, "Zebra")
        pair(adapter, "00:00:00:00:00:01", DEVICE_TYPE_LE, "Band")
        pair(adapter, "00:00:00:00:00:02", DEVICE_TYPE_DUAL, "Caisse")
        pair(adapter, "00:00:00:00:00:03", DEVICE_TYPE_CLASSIC, null)
        // The LE device is left out and the dual one kept, and the null name becomes "Bluetooth".
        // The list is ordered by name, not by address (03, 02, 09).
        assertEquals(listOf(
            mapOf("name" to "Bluetooth", "address" to "00:00:00:00:00:03"),
            mapOf("name" to "Caisse", "address" to "00:00:00:00:00:02"),
            mapOf("name" to "Zebra", "address" to "00:00:00:00:00:09"),
        ), printer("pairedDevices").value)
    }

    @Test
    fun pairedDevicesReportsMissingOrDisabledBluetooth() {
        grant()
        shadowOf(adapter).setEnabled(false)
        // Disabled Bluetooth gives BLUETOOTH_OFF, and once it is also unsupported the code is
        // NO_BLUETOOTH.
        assertEquals("BLUETOOTH_OFF", printer("pairedDevices").code)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("NO_BLUETOOTH", printer("pairedDevices").code)
    }

    @Test
    fun pairedDevicesAsksForPermissionAndAnswersWithTheUsersChoice() {
        pair(adapter, printer, DEVICE_TYPE_CLASSIC, "Caisse")
        // With no permission, the first call waits for the user, so a second call meanwhile is
        // refused as BUSY.
        val first = printer("pairedDevices")
        assertEquals("BUSY", printer("pairedDevices").code)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions.single())
        // A result under another request code must be ignored, leaving the first call pending.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, intArrayOf())
        assertFalse(first.done)
        activity.answerPermission(granted = true)
        assertEquals(listOf(mapOf("name" to "Caisse", "address" to printer)), first.value)

        // Denying first keeps the permission denied after the refused answer, so the pending call
        // ends with PERMISSION.
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val second = printer("pairedDevices")
        activity.answerPermission(granted = false)
        assertEquals("PERMISSION", second.code)
    }

    @Test
    fun printSendsTheBytesToThePairedPrinterInChunksAndFlushes() {
        grant()
        pair(adapter, printer, DEVICE_TYPE_CLASSIC, "Caisse")
        // 2500 bytes go out as 1024 + 1024 + 452, since 2500 - 2048 = 452. flush records the total
        // written when it is called, so 2500 shows that the flush came after the last chunk.
        val bytes = ByteArray(2500) { it.toByte() }
        val chunks = mutableListOf<ByteArray>()
        var flushed = 0
        // This is the socket Robolectric also hands the activity, so the stream set here sees the
        // job's writes.
        val socket = adapter.getRemoteDevice(printer).createRfcommSocketToServiceRecord(UUID.randomUUID())
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) { chunks += b.copyOfRange(off, off + len) }
            override fun flush() { flushed = chunks.sumOf { it.size } }
        })
        // Success means both code and value stay null.
        assertEquals(null to null, print(bytes).await().let { it.code to it.value })
        assertEquals(listOf(1024, 1024, 452), chunks.map { it.size })
        assertEquals(bytes.toList(), chunks.flatMap { it.toList() })
        assertEquals(2500, flushed)
    }

    @Test
    fun printRejectsBadJobsAndMissingPermission() {
        // Without permission, the refusal comes at once. Once granted, each bad job is refused: a
        // null address, a non-address, a lowercase hex digit, null bytes, no bytes, or 2 * 1024 *
        // 1024 + 1 = 2097153 bytes.
        assertEquals("PERMISSION", print().code)
        grant()
        for (job in listOf(print(address = null), print(address = "printer"),
                print(address = "00:11:22:33:44:5a"), print(bytes = null),
                print(bytes = ByteArray(0)), print(bytes = ByteArray(2 * 1024 * 1024 + 1)))) {
            assertEquals("INVALID_JOB", job.code)
        }
    }

    @Test
    fun printFailsWithoutAReachablePairedPrinter() {
        grant()
        // With no paired printer, or with the adapter off, the job fails, and a connect error's
        // message ("refused") comes back as the value.
        assertEquals("PRINT_FAILED", print().await().code)
        pair(adapter, printer, DEVICE_TYPE_CLASSIC, "Caisse")
        shadowOf(adapter).setEnabled(false)
        assertEquals("PRINT_FAILED", print().await().code)
        shadowOf(adapter).setEnabled(true)
        val socket = adapter.getRemoteDevice(printer).createRfcommSocketToServiceRecord(UUID.randomUUID())
        shadowOf(socket).setConnectException(IOException("refused"))
        socket.close()
        assertEquals("PRINT_FAILED" to "refused", print().await().let { it.code to it.value })
    }

    @Test
    fun printTimesOutAndRunsOneJobAtATime() {
        grant()
        pair(adapter, printer, DEVICE_TYPE_CLASSIC, "Caisse")
        // The silent socket never connects, so the first job stays open, a second is BUSY, and
        // moving the clock ends the first with TIMEOUT.
        printerSocket(silent = true)
        val job = print()
        assertEquals("BUSY", print().code)
        assertEquals("TIMEOUT", job.await(advanceClock = true).code)
    }

    @Test
    fun settingsOpensBluetoothSettingsOrReportsFailure() {
        assertNull(printer("settings").code)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // checkActivities(true) makes starting an unresolvable activity throw, so the settings
        // call fails with SETTINGS.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("SETTINGS", printer("settings").code)
    }

    @Test
    fun closingCancelsThePendingRequestAndStopsTheRunningJob() {
        // Asked before permission is granted, this call stays pending until close answers it with
        // CANCELLED.
        val pending = printer("pairedDevices")
        grant()
        pair(adapter, printer, DEVICE_TYPE_CLASSIC, "Caisse")
        val received = printerSocket(silent = true)
        val job = print()
        controller.pause().stop().destroy()
        assertEquals("CANCELLED", pending.code)
        // Even with the clock advancing for 1 s, the stopped job never replies and nothing reaches
        // the printer. After destroy, the channel answers settings as not implemented.
        assertFalse(job.await(advanceClock = true, seconds = 1).done)
        assertEquals(0, received.size())
        assertEquals("notImplemented", printer("settings").code)
    }

    @Test
    fun resourceIdIsAReassignableStaticId() {
        // resourceId is a mutable static shared by every test, so the test restores the value it
        // found.
        assertEquals(2131296439, ResourceIds.resourceId)
        ResourceIds.resourceId = 7
        assertEquals(7, ResourceIds.resourceId)
        ResourceIds.resourceId = 2131296439
    }

    @Test
    fun tripleArgCallbackIsABaseCallback() {
        // TripleArgCallback takes a lambda, and apply returns its result, here "1" + "2" + "3".
        val callback: BaseCallback = TripleArgCallback { a, b, c -> "$a$b$c" }
        assertEquals("123", (callback as TripleArgCallback).apply(1, 2, 3))
    }
}
