package com.caltavia.tv.portrait

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.caltavia.tv.portrait.data.PlaylistItemUI
import com.caltavia.tv.portrait.ui.PairingScreen
import com.caltavia.tv.portrait.ui.PlayerScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays the Intent's "playlist" when it holds items, else shows the pairing screen with the extras
 * "pairingCode" and "expiresIn".
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val playlist = intent.getSerializableExtra("playlist") as? ArrayList<PlaylistItemUI>

        if (!playlist.isNullOrEmpty()) {
            setContent {
                // Counts the items played so far. Keying on it starts every item afresh, even when
                // two in a row share a source; after the last item it wraps to the first.
                var position by remember { mutableIntStateOf(0) }
                key(position) {
                    PlayerScreen(playlist[position % playlist.size]) { position++ }
                }
            }
        } else {
            // PairingScreen does not count down itself, so the remaining seconds live here.
            var secondsLeft by mutableIntStateOf(intent.getIntExtra("expiresIn", 0))
            lifecycleScope.launch {
                while (secondsLeft > 0) {
                    delay(1000)
                    secondsLeft--
                }
            }
            setContent { PairingScreen(intent.getStringExtra("pairingCode"), secondsLeft) }
        }
    }
}
