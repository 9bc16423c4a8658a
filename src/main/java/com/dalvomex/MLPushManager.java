package com.dalvomex;

/**
 * Provides support for subscribing to Push Channels
 */
public final class MLPushManager {
    private MLPushManager() {

    }

    /**
     * @param channel
     *            The installation channel to be subscribed.
     * @param saveCallback
     *            The callback to execute when subscribe is done.
     */
    public static void subscribeInBackground(final String channel, final SaveCallback saveCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // The subscription changes the current installation before it is saved. The save
                // is itself asynchronous and reports only through saveCallback.
                MLInstallation installation = MLInstallation.getCurrentInstallation();
                installation.subscribe(channel);
                MLInstallationManager.saveInBackground(installation, saveCallback);
            }
        });
    }

    /**
     * @param channel
     *            The installation channel to be unsubscribed.
     * @param saveCallback
     *            The callback to execute when unsubscribe is done.
     */
    public static void unsubscribeInBackground(final String channel, final SaveCallback saveCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Same order as subscribe: change the installation, then save it asynchronously.
                MLInstallation installation = MLInstallation.getCurrentInstallation();
                installation.unSubscribe(channel);
                MLInstallationManager.saveInBackground(installation, saveCallback);
            }
        });
    }
}
