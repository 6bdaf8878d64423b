/*
 * Returns a lambda that opens the system's free-form speech recognizer, set to a Russian language
 * tag. The first non-blank result goes to the caller's callback.
 */
package com.example.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** The voice button's action: the system's speech input, whose first result goes to [onResult]. */
@Composable
fun rememberVoiceSearch(onResult: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The launcher's callback is registered once, so reading through this state makes it call the
    // latest onResult.
    val currentOnResult by rememberUpdatedState(onResult)
    // A cancelled or empty recognition gives null data or an empty list, and then nothing is
    // called.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { currentOnResult(it) }
    }
    // Returns the same lambda across recompositions for as long as the launcher is the same.
    return remember(launcher) {
        {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Что найти?")
            try {
                launcher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                // When no activity handles the recognizer intent, launch throws; a short toast is
                // shown and the exception goes no further.
                Toast.makeText(context, "Голосовой поиск недоступен", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
