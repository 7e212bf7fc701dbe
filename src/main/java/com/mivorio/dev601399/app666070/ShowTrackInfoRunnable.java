package com.mivorio.dev601399.app666070;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio361933 owner;
    final AudioItem  item;

    ShowTrackInfoRunnable(Audio361933 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        
        owner.clearTrackInfo();
        // Runs before the fields are set, the reverse of TrackInfoLoadedListener; artist, album
        // and year are always blank here.
        owner.prepareTrackInfo();
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription  = item.description;
        
        owner.updateTrackInfoView();
    
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
