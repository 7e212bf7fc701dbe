package com.mivorio.dev601399.app666070;

final class Audio192540$17 implements TrackInfoListener {
    final Audio192540 audio;
    final AudioItem item;

    Audio192540$17(Audio192540 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before track info dialog 2 is shown.
        audio.removeDialog(3);
        Audio192540.access$4500(audio);
        audio.infoItemTitle = this.item.title;
        // A null trackInfo still opens the dialog, with blank artist, title and album. The comment
        // is always cleared.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoTitle = trackInfo.title;
            audio.infoAlbum = trackInfo.album;
        } else {
            audio.infoArtist = "";
            audio.infoTitle = "";
            audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoItemDescription = this.item.description;
        Audio192540.access$4300(audio);
        // Set before showDialog(2) so the flag is already true when the dialog is built.
        audio.showingTrackInfo = true;
        Audio192540.access$4700(audio);
        audio.showDialog(2);
    }
}
