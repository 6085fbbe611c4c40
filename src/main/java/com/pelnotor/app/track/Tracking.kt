package com.pelnotor.app.track

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.core.content.ContextCompat
import com.pelnotor.app.R
import com.pelnotor.app.bridge.Permissions
import com.pelnotor.app.config.AppConfig
import com.pelnotor.app.live.LiveCardSpec
import com.pelnotor.app.live.Shell
import org.json.JSONObject

/**
 * GPS tracking as the page sees it: the persisted [TrackSpec], the state that [TrackingService]
 * keeps here, and starting and stopping the service.
 */
object Tracking {
    private const val KEY_SPEC = "rw.track_spec"

    /** true while the service has a spec to track. */
    @Volatile var running = false
    /** true once the service has posted its notification. */
    @Volatile var serviceReady = false
    /** Wall-clock time of the last accepted fix, 0 before the first. */
    @Volatile var lastFixTs = 0L

    /** Persists the page's spec (interval floored at the config's minimum) and starts the service. */
    fun start(ctx: Context, specJson: String?): Boolean {
        val app = ctx.applicationContext
        val spec = TrackSpec.parse(specJson, AppConfig.cached(app).tracking.minIntervalS) ?: return false
        Shell.save(app, KEY_SPEC, spec.toJson().toString())
        ContextCompat.startForegroundService(app, Intent(app, TrackingService::class.java))
        return true
    }

    /** Drops the spec and ends the service, which removes its card or hands it to the live card service. */
    fun stop(ctx: Context) {
        val app = ctx.applicationContext
        clearSpec(app)
        app.stopService(Intent(app, TrackingService::class.java))
    }

    fun status(): JSONObject = JSONObject().put("running", running).put("last_fix_ts", lastFixTs)

    fun loadSpec(ctx: Context): TrackSpec? = TrackSpec.parse(Shell.load(ctx, KEY_SPEC), 1)

    fun clearSpec(ctx: Context) = Shell.save(ctx, KEY_SPEC, null)

    fun hasLocationPermission(ctx: Context): Boolean = Permissions.isGranted(ctx, "location")

    fun emitError(reason: String, code: Int = 0) =
        Shell.emit("tracking.error", JSONObject().put("reason", reason).put("code", code))

    /** The JSON posted for one fix. */
    fun buildBody(spec: TrackSpec, loc: Location): JSONObject {
        val o = JSONObject().put("lat", loc.latitude).put("lng", loc.longitude).put("ts", loc.time)
        if (loc.hasAccuracy()) o.put("accuracy", loc.accuracy.toDouble())
        if (loc.hasSpeed()) o.put("speed", loc.speed.toDouble())
        if (loc.hasBearing()) o.put("heading", loc.bearing.toDouble())
        if (loc.hasAltitude()) o.put("altitude", loc.altitude)
        return o
    }

    /** The card shown while tracking runs and no live card is visible; null when not tracking. */
    fun placeholderCard(ctx: Context): LiveCardSpec? = if (!running) null else LiveCardSpec.forTracking(
        ctx.getString(R.string.tracking_default_title), ctx.getString(R.string.tracking_default_text),
    )
}
