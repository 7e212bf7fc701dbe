package com.mivorio.dev601399.app666070;

/**
 * The tags read from an audio file; a field is null when the file does not carry it.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
