package com.mivorio.dev601399.app666070;

final class Audio210298$18
  implements Runnable
{
  final Audio210298 audio;
  final AudioItem item;

  Audio210298$18(Audio210298 paramAudio210298, AudioItem paramAudioItem)
  {
    this.audio = paramAudio210298;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio210298.access$4500(this.audio);
    Audio210298.access$4700(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoUrl = this.item.url;
    Audio210298.access$4300(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
