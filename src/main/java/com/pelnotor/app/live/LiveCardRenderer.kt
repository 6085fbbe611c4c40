/*
 * Builds the ongoing notification for a live card from a LiveCardSpec. build configures a
 * NotificationCompat builder and attaches collapsed and expanded custom views from views. It adds
 * a delete intent and one button per action that has a dial number or URL, then forces the
 * no-clear and ongoing flags on the result. views picks a text or progress layout depending on
 * whether the spec carries progress, and the progress layout gets a bitmap from drawTrack. carPath
 * is parsed once and shared by every drawTrack call.
 */
package com.pelnotor.app.live

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.graphics.PathParser

import com.pelnotor.app.R

object LiveCardRenderer {
    const val CHANNEL = "live"

    private const val TRACK_W = 600
    private const val TRACK_H_BIG = 56
    private const val TRACK_H_SMALL = 36   // standard (collapsed) track height
    /**
     * Collapsed text gets one more line when the title is blank, since the title row is hidden
     * then.
     */
    private const val LINES_COLLAPSED_NO_TITLE = 3
    private const val LINES_COLLAPSED_WITH_TITLE = 2
    private const val LINES_EXPANDED = 3

    /**
     * SVG path data; drawTrack scales it as a 24-unit square.
     */
    private const val CAR_PATH = "M18.92,6.01C18.72,5.42 18.16,5 17.5,5h-11c-0.66,0 -1.21,0.42 -1.42,1.01L3,12v8c0,0.55 0.45,1 1,1h1c0.55,0 1,-0.45 1,-1v-1h12v1c0,0.55 0.45,1 1,1h1c0.55,0 1,-0.45 1,-1v-8l-2.08,-5.99zM6.5,16c-0.83,0 -1.5,-0.67 -1.5,-1.5S5.67,13 6.5,13s1.5,0.67 1.5,1.5S7.33,16 6.5,16zM17.5,16c-0.83,0 -1.5,-0.67 -1.5,-1.5s0.67,-1.5 1.5,-1.5 1.5,0.67 1.5,1.5 -0.67,1.5 -1.5,1.5zM5,11l1.5,-4.5h11L19,11H5z"

    /**
     * Parsed on first use; any parse exception leaves null, and the track is then drawn without a
     * car icon.
     */
    private val carPath: Path? by lazy {
        try { PathParser.createPathFromPathData(CAR_PATH) } catch (e: Exception) { null }
    }

    fun build(ctx: Context, spec: LiveCardSpec): Notification {
        val tap = LiveIntents.openApp(ctx, spec.openUrl, spec.id)
        // A blank title falls back to the first line of text, and blank text falls back to
        // subText; empty text still yields an empty title.
        val b = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_pelnotor)
            .setContentTitle(spec.title.ifBlank { spec.text.lineSequence().firstOrNull().orEmpty() })
            .setContentText(spec.text.ifBlank { spec.subText })
            .setColor(spec.color)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(if (spec.isDriver) Notification.CATEGORY_SERVICE else Notification.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(views(ctx, spec, expanded = false))
            .setCustomBigContentView(views(ctx, spec, expanded = true))
            .setContentIntent(tap)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // Driver cards stay silent.
        if (spec.isDriver) b.setSilent(true)
        // Fired when the user dismisses the card; built per spec.id.
        b.setDeleteIntent(LiveIntents.dismissed(ctx, spec.id))

        // A dial action takes precedence over a URL; actions with neither are skipped.
        for (a in spec.actions) {
            // URL actions also put the URL in the third argument, so two actions sharing an id but
            // with different URLs get distinct strings.
            val pi = a.call?.let { LiveIntents.dial(ctx, it, "${spec.id}:${a.id}") }
                ?: a.url?.let { LiveIntents.openApp(ctx, it, "${spec.id}:${a.id}:$it") } ?: continue
            b.addAction(NotificationCompat.Action.Builder(0, a.label, pi).build())
        }

        return b.build().also {
            // Set on the built Notification as well as through the builder: FLAG_NO_CLEAR keeps
            // clear-all from removing the card, and FLAG_AUTO_CANCEL is cleared so a tap leaves it
            // posted.
            it.flags = it.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT
            it.flags = it.flags and Notification.FLAG_AUTO_CANCEL.inv()
        }
    }

    private fun views(ctx: Context, spec: LiveCardSpec, expanded: Boolean): RemoteViews {
        val prog = spec.progress
        val v = RemoteViews(ctx.packageName, if (prog != null) R.layout.live_card_progress else R.layout.live_card_text)
        val titleOnly = spec.title.isBlank()
        v.setTextViewText(R.id.live_title, spec.title)
        v.setViewVisibility(R.id.live_title, vis(!titleOnly))
        if (prog == null) {
            v.setTextViewText(R.id.live_text, spec.text)
            v.setViewVisibility(R.id.live_text, vis(spec.text.isNotBlank()))
            // Example: collapsed with a blank title allows 3 lines, collapsed with a title allows
            // 2, and expanded always allows 3.
            v.setInt(R.id.live_text, "setMaxLines",
                if (expanded) LINES_EXPANDED
                else if (titleOnly) LINES_COLLAPSED_NO_TITLE
                else LINES_COLLAPSED_WITH_TITLE)
            v.setTextViewText(R.id.live_sub, spec.subText)
            // The subtext is shown in the expanded view only.
            v.setViewVisibility(R.id.live_sub, vis(expanded && spec.subText.isNotBlank()))
            // Returning here keeps the progress-only ids (track, labels, from, eta, to) off the
            // text layout.
            return v
        }
        // build calls views twice, so the track is rendered twice, at 36 and 56 pixels high.
        val h = if (expanded) TRACK_H_BIG else TRACK_H_SMALL
        v.setImageViewBitmap(R.id.live_track, drawTrack(prog.pct, spec.color, h))
        v.setTextViewText(R.id.live_text, spec.text)
        // Secondary lines are shown in the expanded view only.
        v.setViewVisibility(R.id.live_text, vis(expanded && spec.text.isNotBlank()))
        v.setViewVisibility(R.id.live_labels, vis(expanded))
        // Label texts are set even when collapsed; the hidden labels row keeps them out of view.
        v.setTextViewText(R.id.live_from, prog.fromLabel)
        v.setTextViewText(R.id.live_eta, prog.etaText)
        v.setTextViewText(R.id.live_to, prog.toLabel)
        v.setTextViewText(R.id.live_sub, spec.subText)
        v.setViewVisibility(R.id.live_sub, vis(expanded && spec.subText.isNotBlank()))
        return v
    }

    // Progress track: grey line, filled part in the card color, start dot,
    // hollow end ring and a car marker at the current position.
    internal fun drawTrack(pct: Int, color: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(TRACK_W, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Example for h = 56: midY 28, stroke 6.72, dot radius 11.2, pad 28 and endX 572.
        val midY = h / 2f
        val sw = h * 0.12f              // Fixed stroke width, scaled to canvas
        val dotR = h * 0.2f             // Dot radius, scaled to canvas
        val pad = h / 2f                // Padding from edges (scaled)
        val trackW = TRACK_W.toFloat()
        val endX = trackW - pad
        // pct is clamped to 0..100, so pct 50 gives 28 + 544 * 0.5 = 300, and pct 150 gives 572,
        // the end ring.
        val fillEnd = pad + (endX - pad) * (pct.coerceIn(0, 100) / 100f)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = sw
            strokeCap = Paint.Cap.ROUND
            this.color = 0x889AA3AE.toInt()
        }
        // The background spans the full track, and the fill is drawn over it afterwards, so this
        // order matters.
        canvas.drawLine(pad, midY, endX, midY, bgPaint)

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = sw
            strokeCap = Paint.Cap.ROUND
            this.color = color
        }
        canvas.drawLine(pad, midY, fillEnd, midY, fillPaint)

        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            this.color = color
        }
        canvas.drawCircle(pad, midY, dotR, dotPaint)

        val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = sw
            this.color = color
        }
        canvas.drawCircle(endX, midY, dotR, donePaint)

        // Marker disc at the current position, behind the car icon.
        canvas.drawCircle(fillEnd, midY, pad - 1f, dotPaint)

        // Skipped when parsing failed. For h = 56 the scale is 32.48 / 24, and the car is 32.48
        // wide. At pct 50 its top-left lands at 283.76, 11.76, centred on the marker disc of
        // radius 27.
        carPath?.let { p ->
            val scale = h * 0.58f / 24f
            val matrix = Matrix()
            matrix.setScale(scale, scale)
            val carSize = scale * 24f
            matrix.postTranslate(fillEnd - carSize / 2f, midY - carSize / 2f)

            // Transforms a copy, because transforming the shared carPath would compound the scale
            // and offset on every later call.
            val scaledPath = Path(p)
            scaledPath.transform(matrix)

            val carPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                this.color = Color.WHITE
            }
            canvas.drawPath(scaledPath, carPaint)
        }

        return bmp
    }

    /**
     * GONE rather than INVISIBLE, so hidden views take no space in the layout.
     */
    private fun vis(on: Boolean): Int = if (on) View.VISIBLE else View.GONE
}
