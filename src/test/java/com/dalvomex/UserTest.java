/*
 * Covers MLUser and MLUserManager flows against the StandInServer: sign-up, login, logout, become,
 * anonymous users, password and phone flows, and sending email. Each callback passes its outcome
 * to set, which records an error, a result or OK in out. result then waits for that value and
 * clears it, so each test makes one call and reads its outcome before making the next. code turns
 * an outcome into an MLException code for comparison. Most tests begin with startSignedUp, which
 * turns off the anonymous user and signs up a known user with an email and a phone number.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class UserTest extends SdkTestBase {
    /**
     * OK marks success for callbacks that carry no result; PHONE is the number used for sign-up
     * and for every SMS flow.
     */
    private static final String OK = "ok", PHONE = "13800000001";
    /**
     * Holds the latest callback outcome, with null meaning none yet. All helpers share it, so only
     * one call may be in flight at a time.
     */
    private final AtomicReference<Object> out = new AtomicReference<>();

    /** Records a callback's outcome: its error, else its result, else OK. */
    private void set(Object result, MLException e) {
        // Void callbacks pass a null result, so OK gives them a non-null value that lets await
        // finish.
        out.set(e != null ? e : result != null ? result : OK);
    }

    /** Waits for the outcome of the call just made. */
    private Object result() {
        Object r = await(out);
        // Cleared after reading so the next result() waits for a new callback instead of returning
        // the old outcome.
        out.set(null);
        return r;
    }

    private static int code(Object result) {
        // Returns 0 for any outcome that is not an error, so a success never matches an expected
        // error code.
        return result instanceof MLException ? ((MLException) result).getCode() : 0;
    }

    private LogInCallback logIn() {
        return new LogInCallback() {
            @Override
            public void done(MLUser user, MLException e) {
                set(user, e);
            }
        };
    }

    /**
     * Returns OK on success or the MLException on failure.
     */
    private Object signUp(MLUser user) {
        MLUserManager.signUpInBackground(user, new SignUpCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        return result();
    }

    /**
     * Returns the logged-in MLUser or the MLException.
     */
    private Object login(String userName, String password) {
        MLUserManager.loginInBackground(userName, password, logIn());
        return result();
    }

    /** Starts without an anonymous user and signs up "ada" / "secret" as the current user. */
    private MLUser startSignedUp() {
        DalvoMex.Options options = options();
        // The anonymous user is off so that the signed-up user is new and not built on top of an
        // anonymous user.
        options.enableAnonymousUser = false;
        start(options);
        MLUser user = new MLUser();
        user.setUserName("ada");
        user.setPassword("secret");
        user.setEmail("ada@example.com");
        user.setMobilePhone(PHONE);
        // A successful sign-up makes this object the current user, as the next test asserts with
        // assertSame.
        assertEquals(OK, signUp(user));
        return user;
    }

    @Test
    public void anonymousLoginGivesLinkedUser() throws Exception {
        start(options());
        MLAnonymousUtils.loginInBackground(logIn());
        MLUser user = (MLUser) result();
        assertTrue(MLAnonymousUtils.isLinked(user));
        assertNotNull(user.getSessionToken());
        // The server record keeps an anonymous entry under authData.
        assertNotNull(server.object("_User", user.getObjectId()).getJSONObject("authData").get("anonymous"));
    }

    @Test
    public void signUpLogOutAndLogInAgain() throws Exception {
        MLUser user = startSignedUp();
        assertSame(user, MLUser.getCurrentUser());
        assertNotNull(user.getSessionToken());
        assertEquals("ada@example.com", server.object("_User", user.getObjectId()).getString("email"));
        MLUser.logOut();
        // logOut clears the current user before returning, with no callback to wait for.
        assertNull(MLUser.getCurrentUser());
        MLUser again = (MLUser) login("ada", "secret");
        assertEquals(user.getObjectId(), again.getObjectId());
        assertSame(again, MLUser.getCurrentUser());
    }

    @Test
    public void isAuthenticatedWaitsForTheCurrentUserWithoutHoldingItsUser() throws InterruptedException {
        MLUser user = startSignedUp();
        // isAuthenticated runs on its own thread so that it can block while the main thread holds
        // MUTEX_CURRENT_USER.
        Thread asking = new Thread(user::isAuthenticated);
        Thread locking = new Thread(() -> {
            synchronized (user.mutex) {
                user.getObjectId();
            }
        });
        synchronized (MLUser.MUTEX_CURRENT_USER) {
            asking.start();
            // Once the asking thread is blocked on the current-user lock, the other thread only
            // needs user.mutex. If isAuthenticated held that mutex while waiting, the locking
            // thread would still be alive after 10 s and the assertion would fail.
            waitFor(() -> asking.getState() == Thread.State.BLOCKED);
            locking.start();
            locking.join(10000);
            assertFalse(locking.isAlive());
        }
        // Joined after the monitor is released, which lets isAuthenticated finish.
        asking.join();
    }

    @Test
    public void becomeWithSessionToken() {
        MLUser user = startSignedUp();
        String token = user.getSessionToken();
        MLUser.logOut();
        // Only the session token is sent. The server's reply supplies the id and user name checked
        // below, and the returned user becomes current.
        MLUserManager.becomeInBackground(token, logIn());
        MLUser became = (MLUser) result();
        assertEquals(user.getObjectId(), became.getObjectId());
        assertEquals("ada", became.getUserName());
        assertSame(became, MLUser.getCurrentUser());
    }

    @Test
    public void signingUpAnonymousCurrentUserKeepsItsId() {
        start(options());
        MLUser user = MLUser.getCurrentUser();
        String id = user.getObjectId();
        // Signing up the anonymous current user itself converts it in place: it keeps its id, is
        // no longer linked, and its authData is removed from the server record.
        user.setUserName("ada");
        user.setPassword("secret");
        assertEquals(OK, signUp(user));
        assertFalse(MLAnonymousUtils.isLinked(user));
        assertFalse(server.object("_User", id).has("authData"));
        assertEquals(id, ((MLUser) login("ada", "secret")).getObjectId());
    }

    @Test
    public void signingUpNewUserOverAnonymousCurrentUserTakesItsId() {
        start(options());
        String id = MLUser.getCurrentUser().getObjectId();
        // A new MLUser signed up while an anonymous user is current takes that anonymous user's id
        // instead of getting a new one.
        MLUser user = new MLUser();
        user.setUserName("ada");
        user.setPassword("secret");
        assertEquals(OK, signUp(user));
        assertEquals(id, user.getObjectId());
        assertFalse(MLAnonymousUtils.isLinked(MLUser.getCurrentUser()));
        assertEquals(id, ((MLUser) login("ada", "secret")).getObjectId());
    }

    @Test
    public void saveAndDeleteCurrentUser() {
        MLUser user = startSignedUp();
        user.put("nickname", "Countess");
        MLUserManager.saveInBackground(user, new SaveCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        assertEquals(OK, result());
        // The saved field is read back from the server's record rather than from the local object.
        assertEquals("Countess", server.object("_User", user.getObjectId()).optString("nickname"));
        MLUserManager.deleteInBackground(user, new DeleteCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        assertEquals(OK, result());
        // After the delete, the server has no record under the old id.
        assertNull(server.object("_User", user.getObjectId()));
    }

    @Test
    public void changedPasswordReplacesOldOne() {
        MLUser user = startSignedUp();
        user.setPassword("newer");
        MLUserManager.changePasswordInBackground(user, new ChangePasswordCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        assertEquals(OK, result());
        // After the change the old password gets PASSWORD_MISMATCH, and only the new one logs in
        // to the same id.
        assertEquals(MLException.PASSWORD_MISMATCH, code(login("ada", "secret")));
        assertEquals(user.getObjectId(), ((MLUser) login("ada", "newer")).getObjectId());
    }

    private Object checkPassword(String password) {
        // Always checks the user name that startSignedUp signed up.
        MLUserManager.checkPasswordInBackground("ada", password, new CheckPasswordCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        return result();
    }

    private Object validate(String userName) {
        MLUserManager.validateUsernameInBackground(userName, new ValidateUsernameCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        return result();
    }

    @Test
    public void checkPasswordAndValidateUsername() {
        startSignedUp();
        assertEquals(OK, checkPassword("secret"));
        assertEquals(MLException.PASSWORD_MISMATCH, code(checkPassword("guess")));
        assertEquals(OK, validate("grace"));
        // A free name validates as OK, while the signed-up name gives USERNAME_TAKEN.
        assertEquals(MLException.USERNAME_TAKEN, code(validate("ada")));
    }

    @Test
    public void passwordResetAndEmailVerifyForKnownEmailOnly() {
        startSignedUp();
        RequestPasswordResetCallback reset = new RequestPasswordResetCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        };
        MLUserManager.requestPasswordResetInBackground("ada@example.com", reset);
        assertEquals(OK, result());
        MLUserManager.requestPasswordResetInBackground("nobody@example.com", reset);
        // An email no user has gives EMAIL_NOT_FOUND, while the signed-up user's email succeeds.
        assertEquals(MLException.EMAIL_NOT_FOUND, code(result()));
        MLUserManager.requestEmailVerifyInBackground("ada@example.com", new RequestEmailVerifyCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        assertEquals(OK, result());
    }

    @Test
    public void smsCodeVerifiesOnceAndLogsInByPhone() {
        MLUser user = startSignedUp();
        RequestSmsCodeCallback requested = new RequestSmsCodeCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        };
        MLUserManager.requestSmsCodeInBackground(PHONE, requested);
        assertEquals(OK, result());
        // server.smsCode reads the code the server issued for the phone, so the test needs no real
        // SMS.
        String code = server.smsCode(PHONE);
        VerifySmsCodeCallback verified = new VerifySmsCodeCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        };
        MLUserManager.verifySmsCodeInBackground(PHONE, code, verified);
        assertEquals(OK, result());
        // Sending the same code a second time gives INVALID_SMS_CODE, so a code works only once.
        MLUserManager.verifySmsCodeInBackground(PHONE, code, verified);
        assertEquals(MLException.INVALID_SMS_CODE, code(result()));

        MLUser.logOut();
        MLUserManager.requestLoginSmsCodeInBackground(PHONE, requested);
        assertEquals(OK, result());
        // A new code is read after the login request, because the earlier code has already been
        // used.
        MLUserManager.loginWithSmsCodeInBackground(PHONE, server.smsCode(PHONE), logIn());
        MLUser byPhone = (MLUser) result();
        assertEquals(user.getObjectId(), byPhone.getObjectId());
        assertSame(byPhone, MLUser.getCurrentUser());
    }

    @Test
    public void phoneVerifyAndPasswordResetBySmsCode() {
        MLUser user = startSignedUp();
        assertFalse(user.isPhoneVerified());
        MLUserManager.requestPhoneVerifyInBackground(PHONE, new RequestPhoneVerifyCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        assertEquals(OK, result());
        MLUserManager.verifyPhoneInBackground(PHONE, server.smsCode(PHONE), new VerifyPhoneCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        assertEquals(OK, result());
        assertTrue(user.isPhoneVerified());
        // Clearing memory makes getCurrentUser build the user again, which shows the verified flag
        // lasts beyond the in-memory instance.
        TestUtils.clearCurrentUserFromMemory();
        assertTrue(MLUser.getCurrentUser().isPhoneVerified());

        MLUserManager.requestPasswordResetBySmsCodeInBackground(PHONE, new RequestPasswordResetCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        assertEquals(OK, result());
        MLUserManager.resetPasswordBySmsCodeInBackground(PHONE, server.smsCode(PHONE), "texted", new ResetPasswordCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        assertEquals(OK, result());
        // The SMS reset replaces the password, so logging in with the new one reaches the same
        // user id.
        assertEquals(user.getObjectId(), ((MLUser) login("ada", "texted")).getObjectId());
    }

    @Test
    public void sentEmailIsRecorded() throws Exception {
        start(options());
        MLEmailManager.sendEmailInBackground(new MLEmail("welcome", "team@example.com",
                Arrays.asList("ada@example.com", "grace@example.com")), new SendEmailCallback() {
            @Override
            public void done(MLException e) {
                set(null, e);
            }
        });
        assertEquals(OK, result());
        JSONObject mail = server.mails().get(0);
        assertEquals("welcome", mail.getString("templateName"));
        assertEquals("team@example.com", mail.getString("from"));
        // The recipients are serialized as a JSON array in the order they were given.
        assertEquals("[\"ada@example.com\",\"grace@example.com\"]", mail.getJSONArray("tos").toString());
    }

    @Test
    public void errorsReachTheCallback() {
        startSignedUp();
        MLUser.logOut();
        assertEquals(MLException.PASSWORD_MISMATCH, code(login("ada", "wrong")));
        MLUser taken = new MLUser();
        taken.setUserName("ada");
        taken.setPassword("other");
        assertEquals(MLException.USERNAME_TAKEN, code(signUp(taken)));
        MLUser noPassword = new MLUser();
        noPassword.setUserName("grace");
        noPassword.setPassword("");
        // An empty password counts as missing and gives PASSWORD_MISSING.
        assertEquals(MLException.PASSWORD_MISSING, code(signUp(noPassword)));
        // A code the server never issued in this test gives INVALID_SMS_CODE.
        MLUserManager.loginWithSmsCodeInBackground(PHONE, "000000", logIn());
        assertEquals(MLException.INVALID_SMS_CODE, code(result()));
        MLUserManager.becomeInBackground("not-a-token", logIn());
        // A token that matches no session gives SESSION_TOKEN_INVALID.
        assertEquals(MLException.SESSION_TOKEN_INVALID, code(result()));
    }
}
