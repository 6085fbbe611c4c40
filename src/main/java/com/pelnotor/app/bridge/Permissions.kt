package com.pelnotor.app.bridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pelnotor.app.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Normalized permission set: status and request orchestration.
 *
 * Names are canonical; each is mapped to its Android permission strings:
 *   location, background_location, notifications, camera, microphone,
 *   phone (call), media (images+video), contacts.
 */
object Permissions {

    val NAMES = listOf(
        "location", "background_location",
        "notifications", "camera", "microphone",
        "phone", "media", "contacts",
    )

    /** Android runtime-permission strings for a canonical name (empty = nothing to request). */
    fun androidPermissions(name: String): List<String> = when (name) {
        "location" -> listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        "background_location" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyList()
        "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        "camera" -> listOf(Manifest.permission.CAMERA)
        "microphone" -> listOf(Manifest.permission.RECORD_AUDIO)
        "phone" -> listOf(Manifest.permission.CALL_PHONE)
        "media" -> when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            )
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
            else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        "contacts" -> listOf(Manifest.permission.READ_CONTACTS)
        else -> emptyList()
    }

    private fun has(ctx: Context, perm: String) =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    fun isGranted(ctx: Context, name: String): Boolean = when (name) {
        "notifications" -> NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        "background_location" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            has(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else isGranted(ctx, "location") // below API 29: background follows location
        "location" -> has(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
            has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        "media" -> androidPermissions("media").any { has(ctx, it) }
        else -> {
            val ps = androidPermissions(name)
            // An unknown name, or one with nothing to request at this API level, counts as not
            // granted.
            if (ps.isEmpty()) false else ps.all { has(ctx, it) }
        }
    }

    fun status(ctx: Context): JSONObject {
        val o = JSONObject()
        for (n in NAMES) o.put(n, isGranted(ctx, n))
        return o
    }

    private enum class Res { GRANTED, DENIED, PERMANENT }

    /**
     * Request the given canonical names. "background_location" is asked
     * after the other names, in a separate step.
     * Calls [onResult] with {granted:[..], denied:[..], permanently_denied:[..]}.
     */
    fun request(
        activity: MainActivity,
        requested: List<String>,
        onResult: (JSONObject) -> Unit,
    ) {
        // Input is trimmed, unknown names are dropped, and duplicates removed, keeping first-seen
        // order. An empty list still reaches onResult, with three empty arrays.
        val names = requested.map { it.trim() }.filter { it in NAMES }.distinct()
        val results = LinkedHashMap<String, Res>()
        val wantBg = "background_location" in names
        val firstBatch = names.filter { it != "background_location" }.toMutableList()
        // Background needs foreground first — make sure it's part of the first step.
        if (wantBg && "location" !in firstBatch && !isGranted(activity, "location")) {
            firstBatch.add("location")
        }

        askStep(activity, firstBatch) { first ->
            // report only what was actually asked (not the auto-added location)
            for (n in names) if (n != "background_location") results[n] = first[n] ?: Res.DENIED

            if (!wantBg) {
                finish(names, results, onResult)
                return@askStep
            }
            // Background location cannot be granted without foreground location, so the second
            // dialog is skipped and reported as denied.
            if (!isGranted(activity, "location")) {
                results["background_location"] = Res.DENIED
                finish(names, results, onResult)
                return@askStep
            }
            // Background location is asked in its own step, posted to the decor view.
            activity.window.decorView.post {
                askStep(activity, listOf("background_location")) { second ->
                    results["background_location"] = second["background_location"] ?: Res.DENIED
                    finish(names, results, onResult)
                }
            }
        }
    }

    private fun finish(names: List<String>, results: LinkedHashMap<String, Res>,
                       onResult: (JSONObject) -> Unit) {
        val granted = JSONArray(); val denied = JSONArray(); val perm = JSONArray()
        for (n in names) {
            // Any name the steps left undecided is reported as denied.
            when (results[n] ?: Res.DENIED) {
                Res.GRANTED -> granted.put(n)
                Res.DENIED -> denied.put(n)
                Res.PERMANENT -> perm.put(n)
            }
        }
        onResult(JSONObject()
            .put("granted", granted).put("denied", denied).put("permanently_denied", perm))
    }

    /** One permission dialog for a batch of canonical names. */
    private fun askStep(activity: MainActivity, stepNames: List<String>,
                        cb: (Map<String, Res>) -> Unit) {
        val results = LinkedHashMap<String, Res>()
        val toRequest = LinkedHashSet<String>()
        for (n in stepNames) {
            if (isGranted(activity, n)) { results[n] = Res.GRANTED; continue }
            val ps = androidPermissions(n)
            // An empty list, or one whose strings are all held, means the name is not granted and
            // has no dialog. For example, notifications switched off in settings (with the API 33
            // permission held, or below API 33) can only be changed there, so the name is reported
            // as permanent.
            if (ps.all { has(activity, it) }) { results[n] = Res.PERMANENT; continue } // not system-requestable
            // Only the Android strings not yet held are requested. The set merges strings shared
            // between names.
            ps.forEach { if (!has(activity, it)) toRequest.add(it) }
        }
        if (toRequest.isEmpty()) {
            classify(stepNames, results, activity, cb); return
        }
        activity.requestRuntimePermissions(toRequest.toTypedArray()) {
            classify(stepNames, results, activity, cb)
        }
    }

    /** Fill in results for the names not already decided, via post-state + rationale. */
    private fun classify(stepNames: List<String>, results: LinkedHashMap<String, Res>,
                         activity: MainActivity, cb: (Map<String, Res>) -> Unit) {
        for (n in stepNames) {
            if (n in results) continue
            results[n] = when {
                isGranted(activity, n) -> Res.GRANTED
                else -> {
                    val ps = androidPermissions(n)
                    // A permission still missing after the dialog with no rationale to show is
                    // counted as permanently denied, because the system will not show the dialog
                    // for it again. One such string is enough to mark the whole name.
                    val permanent = ps.any { perm ->
                        !has(activity, perm) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)
                    }
                    if (permanent) Res.PERMANENT else Res.DENIED
                }
            }
        }
        cb(results)
    }
}
