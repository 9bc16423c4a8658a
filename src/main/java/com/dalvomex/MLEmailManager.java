/*
 * Static entry point for sending an MLEmail: the send command is built and executed on the SDK's
 * cloud data service pool, off the calling thread, and it reports to the given callback.
 */
package com.dalvomex;

public final class MLEmailManager {

    private MLEmailManager() {
    }

    /**
     * Sends the email through its server-side template.
     */
    public static void sendEmailInBackground(final MLEmail email, final SendEmailCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                EmailCommandCreator.constructSendEmail(email, callback).execute();
            }
        });
    }
}
