/*
 * Sends a view transition through the API manager; posted when a pager goes idle.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

public class DelayedRefreshRunnable implements Runnable {
    @Override
    public void run() {
        ApiManager.getInstance().sendViewTransition();
    }
}
