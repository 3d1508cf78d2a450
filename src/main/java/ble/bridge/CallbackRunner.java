/*
 * Runs its Action when executed. Both branches run the action the same way, so mode only tells
 * instances apart.
 */
package ble.bridge;

import functions.Action;

public final class CallbackRunner implements Runnable {
    public final int mode;
    public final Action action;

    public CallbackRunner(Action action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.action.run();
                return;

            default:
                this.action.run();
                return;
        }
    }
}
