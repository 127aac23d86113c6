/*
 * Serves Flutter method-channel calls for the host activity, choosing one of three method sets by
 * kind: opening hotspot settings; starting or stopping the KontoAbgleichDienst service and
 * checking its battery-optimization exemption; or querying installed packages, launching an app
 * and reading storage size. Each handled branch answers with result.success and returns at once.
 * Any method name not matched in the active set, including a known name sent on the wrong kind,
 * falls through to result.notImplemented. Failures of platform calls are swallowed and reported as
 * false or null rather than as channel errors.
 */
package platform

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs

import compat.ApiCompat

import io.dorvetra.konto.KontoAbgleichDienst
import io.dorvetra.konto.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// kind selects the channel served: 0 hotspot settings, 1 sync service and battery, else apps and storage.
class ChannelCallHandler(private val activity: MainActivity, private val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context: Context = activity
        if (kind == 0) {
            if (call.method == "hotspotEinstellungen") {
                // These are tried in order from the most specific screen to the general settings
                // screen, and the first that starts without throwing wins. For example, a device
                // lacking tethering settings falls back to wireless settings.
                val intents = listOf(
                    Intent("android.settings.TETHER_SETTINGS"),
                    Intent("android.settings.WIRELESS_SETTINGS"),
                    Intent("android.settings.SETTINGS")
                )
                var ok = false
                for (i in intents) {
                    try {
                        context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); ok = true; break
                    } catch (_: Exception) {}
                }
                result.success(ok)
                return
            }
        } else if (kind == 1) {
            when (call.method) {
                "starte" -> {
                    val i = Intent(context.applicationContext, KontoAbgleichDienst::class.java)
                    // From API 26 the start goes through ApiCompat.startForegroundService. Older releases
                    // call startService directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiCompat.startForegroundService(context.applicationContext, i)
                    else context.applicationContext.startService(i)
                    result.success(true)
                    return
                }
                "halte" -> {
                    context.applicationContext.stopService(Intent(context.applicationContext, KontoAbgleichDienst::class.java))
                    result.success(true)
                    return
                }
                "akkuAusnahme" -> {
                    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    result.success(pm.isIgnoringBatteryOptimizations(context.packageName))
                    return
                }
                "akkuAusnahmeErbitten" -> {
                    var ok = false
                    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // An app that is already exempt counts as success without opening the request
                    // screen, so the Dart side gets true in both cases.
                    if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
                        try { context.startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:${context.packageName}"))); ok = true } catch (_: Exception) {}
                    } else ok = true
                    result.success(ok)
                    return
                }
            }
        } else {
            when (call.method) {
                "installiert" -> {
                    val pakete = call.argument<List<String>>("pakete") ?: emptyList()
                    // Keeps only the names for which getPackageInfo succeeds. For example, [a, b]
                    // with only b installed yields [b], and a missing pakete argument yields an
                    // empty list.
                    result.success(pakete.filter { p -> try { context.packageManager.getPackageInfo(p, 0); true } catch (_: PackageManager.NameNotFoundException) { false } })
                    return
                }
                "oeffneApp" -> {
                    // A missing paket argument is passed on as an empty name. A null launch intent
                    // or any exception leaves ok false.
                    val paket = call.argument<String>("paket") ?: ""
                    var ok = false
                    try {
                        val intent = context.packageManager.getLaunchIntentForPackage(paket)
                        if (intent != null) {
                            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            ok = true
                        }
                    } catch (_: Exception) {}
                    result.success(ok)
                    return
                }
                "speicher" -> {
                    // Stays null when StatFs or the storage path throws, so the caller receives
                    // null instead of partial sizes. gesamt holds the total bytes and frei the
                    // bytes available to apps.
                    var map: Map<String, Long>? = null
                    try {
                        val stat = StatFs(Environment.getExternalStorageDirectory().path)
                        map = mapOf("gesamt" to stat.totalBytes, "frei" to stat.availableBytes)
                    } catch (_: Exception) {}
                    result.success(map)
                    return
                }
            }
        }
        result.notImplemented()
    }
}
