/*
 * Stand-in for the push service's application base class, which is not served here: a plain
 * Application with no push messaging.
 */
package com.mivorio.dev601399.app666070;

import android.app.Application;

public class AirBopApplication extends Application {
}
