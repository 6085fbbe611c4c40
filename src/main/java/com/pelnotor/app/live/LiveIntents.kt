/*
 * Builds the PendingIntents that live cards attach: a tap opens the main activity, optionally with
 * a url extra; quick call places or pre-dials a number; a swipe sends a dismissal broadcast to
 * LiveCardActionReceiver. Request codes hash an action prefix plus seed or card id, so different
 * cards and actions normally get separate PendingIntents.
 */
package com.pelnotor.app.live

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/** PendingIntent-конструкторы для карточек. */
object LiveIntents {
    /**
     * FLAG_UPDATE_CURRENT swaps in the new extras when a matching PendingIntent already exists.
     */
    private const val FLAGS =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    /** Открыть приложение (опц. с url) по тапу. */
    fun openApp(ctx: Context, url: String?, seed: String): PendingIntent {
        val i = Intent()
            .setClassName(ctx.packageName, "com.pelnotor.app.MainActivity")
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        // A null or blank url adds no extra, so the app opens without a target url.
        if (!url.isNullOrBlank()) i.putExtra("open_url", url)
        return PendingIntent.getActivity(ctx, "open:$seed".hashCode(), i, FLAGS)
    }

    /** Быстрый вызов — реально звонит (с CALL_PHONE), иначе открывает
     *  панель с номером. */
    fun dial(ctx: Context, number: String, seed: String): PendingIntent {
        val canCallDirect = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
        // Without the CALL_PHONE grant, ACTION_DIAL only shows the dialer with the number filled
        // in.
        val action = if (canCallDirect) Intent.ACTION_CALL else Intent.ACTION_DIAL
        val i = Intent(action, Uri.fromParts("tel", number, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(ctx, "dial:$seed".hashCode(), i, FLAGS)
    }

    /** Свайп карточки = «скрыть» — broadcast в LiveCardActionReceiver. */
    fun dismissed(ctx: Context, cardId: String): PendingIntent {
        val i = Intent(ctx, LiveCardActionReceiver::class.java)
            .setAction("com.pelnotor.app.live.DISMISSED")
            .putExtra("id", cardId)
        // The card id feeds both the request code and the "id" extra the receiver gets.
        return PendingIntent.getBroadcast(ctx, "del:$cardId".hashCode(), i, FLAGS)
    }
}
