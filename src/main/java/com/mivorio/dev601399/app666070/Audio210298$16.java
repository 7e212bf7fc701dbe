package com.mivorio.dev601399.app666070;

final class Audio210298$16
  implements ShoutcastTask.DownloadCallback
{
  final Audio210298 audio;
  final AudioItem item;

  Audio210298$16(Audio210298 paramAudio210298, AudioItem paramAudioItem)
  {
    this.audio = paramAudio210298;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(ShoutcastInfo paramShoutcastInfo)
  {
    Audio210298.access$2900(this.audio, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 record the message. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.errorMessage = paramString;
  }
}
