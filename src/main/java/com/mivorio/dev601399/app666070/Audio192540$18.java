package com.mivorio.dev601399.app666070;

final class Audio192540$18 implements Runnable {
    final Audio192540 audio;
    final AudioItem item;

    Audio192540$18(Audio192540 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio192540.access$4500(audio);
        Audio192540.access$4700(audio);
        audio.infoItemTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoTitle = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoItemDescription = this.item.description;
        Audio192540.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
