package com.dalvomex;

import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

/**
 * User jobs run on the background executor.
 */
final class MLUserManager {

    private MLUserManager() {
    }

    /**
     * Logs in (signing up on first use) with the auth data of the registered provider for
     * authType. The auth data is read once, because a provider may make new data on each call.
     */
    static void logWithProvider(final String authType, final LogInCallback callback) {
        final AuthenticationProvider provider = MLUser.getAuthenticationProvider().get(authType);
        Validator.assertNotNull(provider, "Authentication provider " + authType);
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject authData = provider.getAuthData();
                MLUser user = MLObject.create(MLUser.class);
                user.linkWith(authType, authData);
                UserCommandCreator.constructLogin(user, callback).execute();
            }
        });
    }
}
