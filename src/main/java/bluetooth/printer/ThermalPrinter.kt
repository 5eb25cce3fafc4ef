/*
 * Sends raw byte print jobs from Flutter to a paired classic Bluetooth printer over an RFCOMM
 * socket, and lists paired devices for the Dart side to choose from. Calls arrive on the method
 * channel through dispatchCall. Listing devices may first trigger a runtime permission request,
 * and the host activity must forward the answer to onPermissionResult. Print jobs run one at a
 * time on a single worker thread, guarded by the printing flag, while a main-thread timeout can
 * close the shared socket to unblock that worker. Each job sends at most one reply, decided by
 * whichever path first sets its completed flag, and dispose silences replies after it runs.
 */
package bluetooth.printer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class ThermalPrinter(
    private val activity: Activity,
    messenger: BinaryMessenger
) {
    companion object {
        /**
         * Matched in onPermissionResult so that answers to other permission requests of the
         * activity are ignored.
         */
        private const val permissionRequestCode = 0x16B2
        /**
         * Upper bound for a whole job, connect included; a 2 MiB job, the largest accepted, needs
         * 2048 chunks and so about 16 seconds of pauses alone.
         */
        private const val printTimeoutMillis = 40_000L
        /**
         * Bytes per write: a 2500-byte job is sent as 1024, 1024 and 452 bytes, with a pause after
         * each.
         */
        private const val chunkSize = 1024
        private const val chunkDelayMillis = 8L

        /**
         * Service record UUID passed to createRfcommSocketToServiceRecord when the printer socket
         * is opened.
         */
        private val serviceUuid: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    private val channel = MethodChannel(messenger, "facturation_pro/thermal_printer")
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread for the blocking connect and write calls, which keeps them off the
     * main thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set by startPrint with compareAndSet and cleared only in the finally block of runPrintJob,
     * so a second print call while a job runs gets BUSY.
     */
    private val printing = AtomicBoolean(false)
    /**
     * Reply held while the system permission dialog is open; a non-null value means a request is
     * in flight.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Set once by dispose; the worker and posted callbacks check it so that no reply is sent once
     * teardown has started.
     */
    @Volatile
    private var cancelled = false
    /**
     * Socket of the running job, shared so that the timeout and dispose can close it from the main
     * thread and make a blocked connect or write fail.
     */
    @Volatile
    private var socket: BluetoothSocket? = null

    init {
        channel.setMethodCallHandler(::dispatchCall)
    }

    /**
     * Looked up on every access; null when the system has no Bluetooth manager.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() {
            val manager =
                activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            return manager?.adapter
        }

    private fun dispatchCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pairedDevices" -> {
                // Only one permission request is kept at a time: a second listing while the dialog
                // is open is refused with BUSY instead of overwriting the stored reply.
                if (hasBluetoothPermission()) {
                    listPairedDevices(result)
                } else if (pendingResult != null) {
                    result.error(
                        "BUSY",
                        "Permission request pending",
                        null
                    )
                } else {
                    // Stored before the request is made; the answer arrives later through
                    // onPermissionResult.
                    pendingResult = result
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                        permissionRequestCode
                    )
                }
            }
            "print" -> startPrint(call, result)
            "settings" -> {
                try {
                    activity.startActivity(
                        Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    )
                    result.success(null)
                } catch (e: Exception) {
                    result.error(
                        "SETTINGS",
                        e.message,
                        null
                    )
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Before Android 12 there is no runtime BLUETOOTH_CONNECT permission, so older versions count
     * as granted.
     */
    private fun hasBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    private fun listPairedDevices(result: MethodChannel.Result) {
        try {
            val adapter = bluetoothAdapter
            if (adapter == null) {
                result.error(
                    "NO_BLUETOOTH",
                    "Bluetooth unavailable",
                    null
                )
            } else if (!adapter.isEnabled) {
                result.error(
                    "BLUETOOTH_OFF",
                    "Bluetooth disabled",
                    null
                )
            } else {
                // LE-only devices are dropped because printing uses a classic RFCOMM socket; the
                // rest are sorted by name, or by address when the name is null.
                val devices = adapter.bondedDevices
                    .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }
                    .sortedWith(
                        compareBy<BluetoothDevice> { it.name ?: it.address }
                    )
                result.success(
                    devices.map {
                        // A null name is sent as "Bluetooth", so each entry carries a string name.
                        mapOf(
                            "name" to (it.name ?: "Bluetooth"),
                            "address" to it.address
                        )
                    }
                )
            }
        } catch (e: SecurityException) {
            result.error(
                "PERMISSION",
                e.message,
                null
            )
        } catch (e: Exception) {
            result.error(
                "BLUETOOTH",
                e.message,
                null
            )
        }
    }

    private fun startPrint(call: MethodCall, result: MethodChannel.Result) {
        if (!hasBluetoothPermission()) {
            result.error(
                "PERMISSION",
                "Bluetooth permission required",
                null
            )
            return
        }
        val address = call.argument<String>("address")
        val bytes = call.argument<ByteArray>("bytes")
        // Rejects a missing or malformed address, and a job that is empty or larger than 2 MiB
        // (2,097,152 bytes).
        if (
            address == null ||
            !BluetoothAdapter.checkBluetoothAddress(address) ||
            bytes == null ||
            bytes.isEmpty() ||
            bytes.size > 2 * 1024 * 1024
        ) {
            result.error(
                "INVALID_JOB",
                "Invalid print job",
                null
            )
            return
        }
        // Claims the single print slot atomically; the checks above return before this line, so a
        // rejected job never holds the flag.
        if (!printing.compareAndSet(false, true)) {
            result.error(
                "BUSY",
                "Printing is already in progress",
                null
            )
            return
        }
        // The reply is sent later from runPrintJob, and the Dart caller waits until then.
        executor.execute { runPrintJob(bytes, result, address) }
    }

    private fun runPrintJob(
        bytes: ByteArray,
        result: MethodChannel.Result,
        address: String
    ) {
        // Whichever of the timeout, success or failure paths sets this first is the only one
        // allowed to reply.
        val completed = AtomicBoolean(false)
        // Runs on the main thread after printTimeoutMillis; closing the socket forces the worker
        // out of connect or write, and the worker then skips its own reply because completed is
        // already set.
        val timeout = Runnable {
            if (completed.compareAndSet(false, true)) {
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
                if (!cancelled) {
                    result.error(
                        "TIMEOUT",
                        "Check the paper before retrying",
                        null
                    )
                }
            }
        }
        handler.postDelayed(timeout, printTimeoutMillis)

        var activeSocket: BluetoothSocket? = null
        try {
            val adapter = bluetoothAdapter ?: error("Bluetooth unavailable")
            if (!adapter.isEnabled) {
                throw IllegalStateException("Bluetooth disabled")
            }
            // Only bonded devices are searched, so the address must belong to a printer already
            // paired in the system settings.
            val device = adapter.bondedDevices.firstOrNull {
                it.address == address
            } ?: throw IllegalStateException("Printer must be paired first")

            activeSocket = device.createRfcommSocketToServiceRecord(serviceUuid)
            // Published before connect so that the timeout or dispose can interrupt a connect that
            // hangs.
            socket = activeSocket
            // The timeout or dispose may have fired while the socket was being created; in that
            // case the connect is skipped.
            if (cancelled || completed.get()) {
                throw IllegalStateException("Print cancelled")
            }
            activeSocket.connect()

            val output = activeSocket.outputStream
            var offset = 0
            while (offset < bytes.size) {
                // Checked before every chunk, so a timeout or dispose stops the job within one
                // chunk.
                if (cancelled || completed.get()) {
                    throw IllegalStateException("Print cancelled")
                }
                val size = min(chunkSize, bytes.size - offset)
                output.write(bytes, offset, size)
                offset += size
                // Short pause between chunks.
                Thread.sleep(chunkDelayMillis)
            }
            output.flush()
            // Success is reported only if the timeout has not already replied, and it is posted to
            // the main thread because Flutter results are answered there.
            if (completed.compareAndSet(false, true)) {
                handler.post {
                    if (!cancelled) {
                        result.success(null)
                    }
                }
            }
        } catch (e: Exception) {
            // The same guard as on success: an exception caused by the timeout closing the socket
            // produces no second reply.
            if (completed.compareAndSet(false, true)) {
                handler.post {
                    if (!cancelled) {
                        result.error(
                            "PRINT_FAILED",
                            e.message,
                            null
                        )
                    }
                }
            }
        } finally {
            // Runs on every path: the pending timeout is removed, the socket is closed and
            // cleared, and the print slot is freed for the next job.
            handler.removeCallbacks(timeout)
            try {
                activeSocket?.close()
            } catch (_: Exception) {
            }
            socket = null
            printing.set(false)
        }
    }

    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != permissionRequestCode) return
        // Results that arrive with no stored reply are ignored.
        val pending = pendingResult ?: return
        pendingResult = null
        // Only the first result is checked, because a single permission was requested.
        if (grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            listPairedDevices(pending)
        } else {
            pending.error(
                "PERMISSION",
                "Bluetooth connection permission was not granted",
                null
            )
        }
    }

    fun dispose() {
        // Set first so that a job still running and any reply already posted stay silent from here
        // on.
        cancelled = true
        channel.setMethodCallHandler(null)
        pendingResult?.error(
            "CANCELLED",
            "Activity closed",
            null
        )
        pendingResult = null
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        // Interrupts the worker, so a job sleeping between chunks fails and, with cancelled set,
        // sends no reply.
        executor.shutdownNow()
    }
}
