package com.mivorio.dev601399.app666070;

final class Audio210298$17
  implements TrackInfoListener
{
  final Audio210298 audio;
  final AudioItem item;

  Audio210298$17(Audio210298 paramAudio210298, AudioItem paramAudioItem)
  {
    this.audio = paramAudio210298;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio210298.access$4500(this.audio);
    this.audio.infoTitle = this.item.title;
    // With no track info, artist, album and genre are blanked so values from an earlier item do
    // not show. Title and url always come from the item.
    if (paramTrackInfo != null)
    {
      this.audio.infoArtist = paramTrackInfo.artist;
      this.audio.infoAlbum = paramTrackInfo.album;
      this.audio.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoUrl = this.item.url;
    Audio210298.access$4300(this.audio);
    this.audio.showingTrackInfo = true;
    // Called after the info fields are filled and before the dialog is shown.
    Audio210298.access$4700(this.audio);
    this.audio.showDialog(2);
  }
}
