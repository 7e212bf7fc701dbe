package com.mivorio.dev601399.app666070;

final class Audio192540$16 implements ShoutcastTask.DownloadCallback {
    final Audio192540 audio;
    final AudioItem item;

    Audio192540$16(Audio192540 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audio192540.access$2900(audio, item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. All other error codes are dropped.
        switch (code) {
            case -3:
            case -1: {
                audio.lastErrorMessage = message;
                break;
            }
        }
    }
}
