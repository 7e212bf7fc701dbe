package com.mivorio.dev601399.app666070;

/**
 * How the audio screens play their tracks. Streaming through AudioService is the only kind.
 */
public enum PlayerType {
    STREAM
}
