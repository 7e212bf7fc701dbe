package com.mivorio.dev601399.app666070;

/**
 * Fills in and shows the track info dialog once the track info has been fetched.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio361933 owner;
    final AudioItem  item;

    TrackInfoLoadedListener(Audio361933 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo track) {
        // Title and description always come from the item; artist, album and year come from the
        // track.
        owner.removeDialog(3);
        
        owner.clearTrackInfo();
        
        owner.trackInfoTitle = item.title;
        
        // A null track blanks these three fields rather than leaving earlier values.
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
    
        }
    
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription  = item.description;
    
        owner.updateTrackInfoView();
    
        owner.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields are filled, unlike in ShowTrackInfoRunnable.
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }

}
