/*
 * Runs each user and phone account call as a job on DalvoMex.cloudDataService, so every public
 * method returns at once and the outcome reaches the caller only through the callback. Each job
 * builds one command, from UserCommandCreator for account calls or from PhoneCommandCreator for
 * SMS and phone calls, and executes it. The manager keeps no state of its own. Arguments are
 * captured as they are at call time and passed on without checks. The one check is the provider
 * lookup in logInWithProvider.
 */
package com.dalvomex;

import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

/**
 * User jobs run on the background executor.
 */
public final class MLUserManager {

    /**
     * Private, so the class is used only through its static methods.
     */
    private MLUserManager() {
    }

    /**
     * Logs in (signing up on first use) with the auth data of the registered provider for
     * authType. The auth data is read once, because a provider may make new data on each call.
     */
    static void logInWithProvider(final String authType, final LogInCallback callback) {
        // The provider is looked up on the caller's thread at call time, so a provider registered
        // after this call is not used by it.
        final AuthenticationProvider provider = MLUser.getAuthenticationProviders().get(authType);
        // The check sits before the job is queued, so it runs on the caller's thread and not in
        // the background.
        Validator.assertNotNull(provider, "Authentication provider " + authType);
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Called inside the job, so a slow provider holds up the executor thread, not the
                // caller.
                JSONObject authData = provider.getAuthData();
                // A fresh user carries only the linked auth data, and constructLogin then takes
                // the same path as a password login.
                MLUser user = MLObject.create(MLUser.class);
                user.linkWith(authType, authData);
                UserCommandCreator.constructLogin(user, callback).execute();
            }
        });
    }

    /**
     * Logs in with a username and password.
     */
    public static void loginInBackground(final String userName, final String password, final LogInCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // A new MLUser is made for each call and holds just the name and password, so
                // concurrent logins share no object.
                MLUser user = MLObject.create(MLUser.class);
                user.setUserName(userName);
                user.setPassword(password);
                UserCommandCreator.constructLogin(user, callback).execute();
            }
        });
    }

    /**
     * Signs the user up; an anonymous current user is turned into this signed-up user.
     */
    public static <T extends MLUser> void signUpInBackground(final T user, final SignUpCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // The user passed in goes as is to constructSignUp; no other user object is made
                // here.
                UserCommandCreator.constructSignUp(user, callback).execute();
            }
        });
    }

    /**
     * Logs in as the user that holds the session token.
     */
    public static void becomeInBackground(final String sessionToken, final LogInCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Only the token is handed on; no MLUser is built here, unlike the password and
                // provider logins.
                UserCommandCreator.constructBecome(sessionToken, callback).execute();
            }
        });
    }

    /**
     * The reset is requested by email through UserCommandCreator; the SMS form below uses
     * PhoneCommandCreator instead.
     */
    public static void requestPasswordResetInBackground(final String email, final RequestPasswordResetCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                UserCommandCreator.constructRequestPasswordReset(email, callback).execute();
            }
        });
    }

    public static void requestEmailVerifyInBackground(final String email, final RequestEmailVerifyCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                UserCommandCreator.constructRequestEmailVerify(email, callback).execute();
            }
        });
    }

    public static void checkPasswordInBackground(final String userName, final String password, final CheckPasswordCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike loginInBackground, no MLUser is built; the name and password go straight
                // to the command.
                UserCommandCreator.constructCheckPassword(userName, password, callback).execute();
            }
        });
    }

    /**
     * Succeeds when no user has the username yet.
     */
    public static void validateUsernameInBackground(final String userName, final ValidateUsernameCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                UserCommandCreator.constructValidateUsername(userName, callback).execute();
            }
        });
    }

    /**
     * Sends the password set on the user with {@link MLUser#setPassword}.
     */
    public static void changePasswordInBackground(final MLUser user, final ChangePasswordCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // The command is built inside the job, so it sees the user as it is when the job
                // runs, not as it was at this call.
                UserCommandCreator.constructChangePassword(user, callback).execute();
            }
        });
    }

    public static void deleteInBackground(final MLUser user, final DeleteCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // As with changePasswordInBackground, the user is read when the job runs, not when
                // this method is called.
                UserCommandCreator.constructDelete(user, callback).execute();
            }
        });
    }

    public static void saveInBackground(final MLUser user, final SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Saving a user goes through UserCommandCreator.constructSave, a user-specific
                // command.
                UserCommandCreator.constructSave(user, callback).execute();
            }
        });
    }

    public static void requestSmsCodeInBackground(final String phoneNumber, final RequestSmsCodeCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // A general code request; login codes come from requestLoginSmsCodeInBackground,
                // which is built with a different command.
                PhoneCommandCreator.constructRequestSmsCode(phoneNumber, callback).execute();
            }
        });
    }

    public static void verifySmsCodeInBackground(final String phoneNumber, final String smsCode, final VerifySmsCodeCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PhoneCommandCreator.constructVerifySmsCode(phoneNumber, smsCode, callback).execute();
            }
        });
    }

    public static void requestLoginSmsCodeInBackground(final String phoneNumber, final RequestSmsCodeCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Built with constructRequestLoginCaptcha, not constructRequestSmsCode.
                PhoneCommandCreator.constructRequestLoginCaptcha(phoneNumber, callback).execute();
            }
        });
    }

    /**
     * Logs in with the code of {@link #requestLoginSmsCodeInBackground}.
     */
    public static void loginWithSmsCodeInBackground(final String phoneNumber, final String smsCode, final LogInCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // This login goes through PhoneCommandCreator, not
                // UserCommandCreator.constructLogin as the other logins do.
                PhoneCommandCreator.constructLoginWithCaptcha(phoneNumber, smsCode, callback).execute();
            }
        });
    }

    public static void requestPhoneVerifyInBackground(final String phoneNumber, final RequestPhoneVerifyCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PhoneCommandCreator.constructRequestPhoneVerify(phoneNumber, callback).execute();
            }
        });
    }

    public static void verifyPhoneInBackground(final String phoneNumber, final String smsCode, final VerifyPhoneCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                PhoneCommandCreator.constructVerifyPhone(phoneNumber, smsCode, callback).execute();
            }
        });
    }

    public static void requestPasswordResetBySmsCodeInBackground(final String phoneNumber, final RequestPasswordResetCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // Takes the same callback type as the email form,
                // requestPasswordResetInBackground, but builds its command with
                // PhoneCommandCreator.
                PhoneCommandCreator.constructRequestPasswordReset(phoneNumber, callback).execute();
            }
        });
    }

    public static void resetPasswordBySmsCodeInBackground(final String phoneNumber, final String smsCode, final String newPassword,
            final ResetPasswordCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                // The code and the new password are sent together in one command.
                PhoneCommandCreator.constructResetPassword(phoneNumber, smsCode, newPassword, callback).execute();
            }
        });
    }
}
