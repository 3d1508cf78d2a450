/*
 * Works either as a time-based predicate or as a completion handler, depending on mode. Mode 0
 * compares the stored number with a given time. Other modes log an error when removing a Dart
 * strong reference fails.
 */
package ble.bridge;

import android.util.Log;

import functions.ValueFunction;
import outcomes.Done;
import outcomes.Failure;
import outcomes.Outcome;

public final class StrongRefReleaser implements ValueFunction {
    public final int mode;
    public final long identifier;

    public StrongRefReleaser(long identifier, int mode) {
        this.mode = mode;
        this.identifier = identifier;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                long now = (Long) value;
                // This returns true when the stored value exceeds the argument by more than 30000,
                // so stored 50000 and argument 10000 gives 40000, which is true.
                return this.identifier - now > 30000L;

            default:
                Outcome result = (Outcome) value;
                Object err = result.value;
                // Only Failure outcomes are logged, and successes complete without error.
                if (err instanceof Failure) {
                    Log.e("PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: " + this.identifier);
                }
                return Done.INSTANCE;
        }
    }
}
