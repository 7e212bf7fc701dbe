package com.mivorio.dev601399.app666070;

import android.widget.Toast;

final class Audio210298$19
  implements Runnable
{
  final Audio210298 audio;

  Audio210298$19(Audio210298 paramAudio210298)
  {
    this.audio = paramAudio210298;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
