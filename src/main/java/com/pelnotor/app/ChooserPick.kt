package com.pelnotor.app

import android.content.Intent
import android.os.Build
import android.provider.MediaStore

/** Helpers for the file chooser (choice + intents). */
object ChooserPick {
    // Cap for one gallery pick.
    const val MAX_PHOTOS = 10

    private val IMAGE_EXT = setOf(".jpg", ".jpeg", ".png", ".webp", ".heic", ".heif", ".gif")

    // Treat the chooser as image-only if every accept entry is an image MIME/extension.
    fun imagesOnly(accept: List<String>): Boolean {
        val tokens = accept.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // An empty accept list means any file type, so it must not count as image-only.
        if (tokens.isEmpty()) return false
        return tokens.all { it.startsWith("image/") || it in IMAGE_EXT }
    }

    // Image picker intent. Android 13+ → the system photo picker (PICK_IMAGES, with a count cap
    // when multiple); older → classic ACTION_PICK on the images collection.
    fun galleryIntent(multiple: Boolean): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                // The count is capped at the platform limit, since the picker does not accept a
                // maximum above it.
                if (multiple) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, minOf(MAX_PHOTOS, MediaStore.getPickImagesMaxLimit()))
            }
        } else {
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
                if (multiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
}
