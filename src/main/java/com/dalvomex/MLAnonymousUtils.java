package com.dalvomex;

import com.dalvomex.external.social.common.AnonymousProvider;

/**
 * This provides utility functions for working with an anonymous
 * {@link MLUser}.
 */
public final class MLAnonymousUtils {
    private static AnonymousProvider sProvider;

    // Registers the anonymous authentication provider when the class is loaded.
    static {
        if (sProvider == null) {
            sProvider = new AnonymousProvider();
        }
        MLUser.registerAuthenticationProvider(sProvider);
    }

    private MLAnonymousUtils() {
    }

    /**
     * Creates an anonymous user as a lazy object.
     *
     * @param clazz The {@link MLUser} subclass to instantiate.
     */
    static <T extends MLUser> void lazyLogIn(Class<T> clazz) {
        MLUser.logInLazyUser(clazz, sProvider.getAuthType(), sProvider.getAuthData());
    }


    /**
     * Creates an anonymous user.
     * This will enqueue an asynchronous call to create a new anonymous
     * user.
     *
     * @param callback callback.done(user, e) is called when the signin completes.
     */
    public static void loginInBackground(LogInCallback callback) {
        // Only the auth type is passed; the provider supplies its own auth data.
        final String authType = sProvider.getAuthType();

        MLUserManager.logInWithProvider(authType, callback);
    }

    /**
     * Whether the user is an anonymous user.
     *
     * @param user Determines if this user is anonymous
     * @return Returns true if the user is an anonymous user.
     */
    public static boolean isLinked(MLUser user) {
        // A user counts as anonymous when the anonymous provider's auth type is among its linked
        // services.
        return user.getLinkedServiceNames().contains(sProvider.getAuthType());
    }
}
