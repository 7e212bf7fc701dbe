package com.mivorio.dev601399.app666070;

import android.widget.Toast;

final class Audio192540$19 implements Runnable {
    final Audio192540 audio;

    Audio192540$19(Audio192540 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
