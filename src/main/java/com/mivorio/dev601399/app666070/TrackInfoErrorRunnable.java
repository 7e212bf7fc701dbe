package com.mivorio.dev601399.app666070;

import android.widget.Toast;

/**
 * Closes the dialog and reports that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable  {

    final Audio361933 owner;
    
    TrackInfoErrorRunnable(Audio361933 audio) {
        owner = audio;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }

}
