package com.mivorio.dev601399.app666070;

final class TrackDownloadCallback implements ShoutcastTask.DownloadCallback {

    final Audio361933 owner;
    final AudioItem  item;

    TrackDownloadCallback(Audio361933 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    // implements DownloadCallback
    
    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    // implements DownloadCallback

    @Override
    public final void onResponse(String responseBody, int statusCode) {
        // Only codes -3 and -1 keep the body in owner.lastBadHtml; other codes leave the previous
        // value there.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = responseBody;
        }
    }
    
}
