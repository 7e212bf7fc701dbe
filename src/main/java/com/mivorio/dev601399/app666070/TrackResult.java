package com.mivorio.dev601399.app666070;

/**
 * What fetching a live stream's info gives; ShoutcastInfo is the form a stream server's status
 * page takes.
 */
public class TrackResult {
}
