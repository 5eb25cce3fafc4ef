/*
 * Hosts the Flutter engine and links it to native code: a ThermalPrinter on its own channel, and
 * an activation channel that opens a WhatsApp chat prefilled with a message. The activity forwards
 * permission results and its own destruction to the printer, which does not receive those
 * callbacks itself. A chat request gets a success reply carrying a status string, never an error.
 */
package ma.facturation.facturation_pro

import android.content.Intent
import android.net.Uri
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import bluetooth.printer.ThermalPrinter

class MainActivity: FlutterActivity() {
    private var thermalPrinter: ThermalPrinter? = null

    /**
     * Any method other than openWhatsAppChat is reported as not implemented; missing arguments
     * become empty strings and so yield invalid_request.
     */
    private fun handleActivationCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (call.method != "openWhatsAppChat") {
            result.notImplemented()
            return
        }
        val phone = call.argument<String>("phone").orEmpty()
        val text = call.argument<String>("text").orEmpty()
        result.success(openWhatsAppChat(phone = phone, text = text))
    }

    private fun openWhatsAppChat(phone: String, text: String): String {
        // Only digits are kept, so "+212 6-12" becomes "212612"; an empty result or blank text is
        // rejected before any app is looked up.
        val digits = phone.filter(Char::isDigit)
        if (digits.isEmpty() || text.isBlank()) {
            return "invalid_request"
        }
        // The consumer app is tried before the business one, and the first package that resolves
        // the intent is opened.
        val packages = listOf("com.whatsapp", "com.whatsapp.w4b")
        var installed = false
        for (packageName in packages) {
            try {
                // Throws when the package is absent, which leaves installed unchanged and moves on
                // to the next package.
                packageManager.getPackageInfo(packageName, 0)
                installed = true
                val uri = "whatsapp://send?phone=$digits&text=${Uri.encode(text)}"
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(uri)
                    setPackage(packageName)
                }
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                    return "opened"
                }
            } catch (_: Exception) {
                // Try the next WhatsApp package.
            }
        }
        // installed separates an app that is present but could not be opened from no app at all.
        return if (installed) "launch_failed" else "whatsapp_not_installed"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        thermalPrinter = ThermalPrinter(
            activity = this,
            messenger = flutterEngine.dartExecutor.binaryMessenger
        )
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "facturation_pro/activation"
        ).setMethodCallHandler { call, result ->
            handleActivationCall(call, result)
        }
    }

    /**
     * The printer cancels its pending reply and stops its worker before the base class tears down
     * the activity.
     */
    override fun onDestroy() {
        thermalPrinter?.dispose()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
        // The printer ignores request codes other than its own, so every result can be forwarded
        // after the base class handles it.
        thermalPrinter?.onPermissionResult(requestCode, grantResults)
    }
}
