package com.pelnotor.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    private fun open(intent: Intent? = null): String? {
        return shadowOf(launch(intent).webView).lastLoadedUrl
    }

    @Test
    fun startMakesChannelsAndOpensTheStartUrlOrAnAllowedOpenUrl() {
        nm.createNotificationChannel(NotificationChannel("live_service", "old", NotificationManager.IMPORTANCE_LOW))
        app.onCreate()
        assertEquals(setOf("orders", "chat", "default", "live", "new_order", "order_cancelled"),
            nm.notificationChannels.map { it.id }.toSet())
        assertNull(nm.getNotificationChannel("live_service"))

        assertEquals("https://portal.example/?source=app", open())
        val tap = Intent(app, MainActivity::class.java)
        assertEquals("https://portal.example/orders/7", open(Intent(tap).putExtra("open_url", "https://portal.example/orders/7")))
        assertEquals("https://portal.example/?source=app", open(Intent(tap).putExtra("open_url", "https://evil.example/x")))
    }
}
