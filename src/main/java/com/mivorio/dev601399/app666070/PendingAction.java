package com.mivorio.dev601399.app666070;

/**
 * A cache action a screen holds while it waits for AudioCacheService to bind; it is dropped when
 * the service goes away.
 */
final class PendingAction {
}
