package com.dalvomex.exception;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Exception carrying a numeric error code next to the message. Codes are plain ints with no range
 * check, so any server-supplied value passes through unchanged.
 */
public class MLException extends Exception implements Serializable {
    private static final long serialVersionUID = 8121179414573649864L;

    /**
     * Code given by every constructor that takes no explicit code, so a wrapped or message-only
     * exception always reports -1.
     */
    public static final int OTHER_CAUSE = -1;

    /**
     * * This type is general error types.
     */
    public static final int INTERNAL_SERVER_ERROR = 1;

    /**
     * * The application id and client key do not match. The most likely reason
     * for this
     * <p/>
     * is that the wrong client key was provided either the iOS or Android MLObject with the live API.
     */
    public static final int APPID_AND_KEY_NOT_MATCHED = 90102;

    /**
     * * The sessionToken is expired. This error can occur when using the REST API.
     */
    public static final int SESSION_TOKEN_EXPIRED = 90101;
    /**
     * The sessionToken is invalid. This error can occur when using the REST API.
     */
    public static final int SESSION_TOKEN_INVALID = 90100;

    /**
     * * The MLUser is not active.
     */
    public static final int USER_IS_NOT_ACTIVITY = 90105;

    /**
     * Invalid session token. The sessionToken you provided does not match with the DalvoMex object in which you included it. This can also occur when you do email verification but you have already passed your verification email.
     */
    public static final int APPID_AND_SESSION_NOT_MATCHED = 90103;
    /**
     * * The specified object or property could not be found.
     */
    public static final int OBJECT_NOT_FOUND = 101;
    /**
     * You tried to find values matching a datatype that does not support exact database matching, like an array or object.
     */
    public static final int INVALID_QUERY = 102;

    /**
     * A className was not provided, was not a string, or was an invalid className string.
     * A className is valid if it begins with a letter and contains only letters, number, and underscores.
     * Don't use a reserved name: user, session, object, role, session, or field.
     */
    public static final int INVALID_CLASS_NAME = 103;

    /**
     * * An objectId was not provided, was not a string, or was an invalid ObjectId. An ObjectId must be alphanumeric, and of the proper length
     */
    public static final int MISSING_OBJECT_ID = 104;

    /**
     * A field was set to an inconsistent type. Example JSON objects cannot begin with a "$"
     * (ex {"__type":"Field", "className":"Foo", "name":"Bar"}), nor can the fields EXCEPT the following list: __op, __type, objectId, createdAt, updatedAt, ACL, ttl.
     */
    public static final int INVALID_KEY_NAME = 105;

    /**
     * Some codes here have no doc comment; only the number and name carry their meaning.
     */
    public static final int INVALID_TYPE = 106;

    /**
     * A malformed json body was sent in the HTTP request.
     */
    public static final int INVALID_JSON = 107;

    public static final int COMMAND_UNAVAILABLE = 108;

    /**
     * * The connection failed.
     */
    public static final int CONNECTION_FAILED = 100;

    /**
     * * The Push is misconfigured.
     */
    public static final int PUSH_MISCONFIGURED = 115;

    /**
     * * The object is too large.
     */
    public static final int OBJECT_TOO_LARGE = 116;

    /**
     * * The operation isn't allowed for clients.
     */
    public static final int OPERATION_FORBIDDEN = 119;

    /**
     * Code values are not in ascending order, so look a code up by name rather than by position.
     */
    public static final int CACHE_MISS = 120;

    public static final int INVALID_NESTED_KEY = 121;

    public static final int INVALID_FILE_NAME = 122;

    public static final int INVALID_ACL = 123;

    /**
     * The request timed out on the server. Typically this indicates the request is too expensive.
     */
    public static final int TIMEOUT = 124;

    public static final int INVALID_EMAIL_ADDRESS = 125;

    /**
     * * The object ID was null or an invalid value for an operation that requires the object.
     */
    public static final int INVALID_OBJECT_ID = 118;

    public static final int INVALID_PARAMETER = 117;

    public static final int INCORRECT_TYPE = 111;

    public static final int INVALID_CHANNEL_NAME = 112;

    public static final int BIND_TO_CLASS_NOT_FOUND = 113;

    public final static int NOT_INITIALIZED = 109;

    /**
     * Account and sign-in codes sit in the 200 range; the linked-account codes are in the 250s.
     */
    public static final int USERNAME_MISSING = 200;
    public static final int PASSWORD_MISSING = 201;
    public static final int USERNAME_TAKEN = 202;
    public static final int EMAIL_TAKEN = 203;
    public static final int EMAIL_MISSING = 204;
    public static final int EMAIL_NOT_FOUND = 205;
    public final static int AUTHDATA_INVALID = 253;

    public static final int INVALID_LINKED_SESSION = 251;
    /**
     * The device is not logined in.
     */
    public static final int SESSION_MISSING = 206;
    public static final int MUST_CREATE_USER_THROUGH_SIGNUP = 207;
    public static final int ACCOUNT_ALREADY_LINKED = 208;

    /**
     * No user was found with the specified username/password combination.
     */
    public static final int PASSWORD_MISMATCH = 210;
    public final static int USER_NOT_FOUND = 211;

    public final static int INVALID_SMS_CODE = 221;

    public final static int CAPTCHA_ERROR = 301;

    public static final int INVALID_TOKEN = 160;

    /**
     * Shares its value with the HTTP 503 status, but it is stored in the code field, not an HTTP
     * status.
     */
    public static final int RATE_LIMIT = 503;

    public final static int INVALID_ROLE_NAME = 139;
    public final static int ROLE_NOT_CHANGENAME = 136;
    public final static int DUPLICATE_VALUE = 137;

    /**
     * 支付回调支付结果未知
     */
    public static final int RESULT_PAYING_UNCONFIRMED = 8000;
    /**
     * 支付回调支付失败
     */
    public static final int RESULT_PAYING_UNAPPROVED = 8001;
    /**
     * 支付回调支付插件未安装
     */
    public static final int RESULT_UNIPAY_PLUGIN_NOT_INSTALLED = 8002;

    public final static int FILE_DELETE_ERROR = 153;

    public final static int EXCEEDED_QUOTA = 140;

    public static final int UNSUPPORTED_SERVICE = 252;

    /**
     * * This type is java API returns error code.(sign in or sign up need)
     */
    public static final int LINKED_ID_MISSING = 250;

    public final static int SCRIPT_ERROR = 141;
    public final static int VALIDATION_ERROR = 142;

    /**
     * * This type is java API returns error code.(dashboard need)
     */
    public final static int UNAUTHORIZED = 401;

    public final static int UNAUTHORIZED_USER = 403;

    /**
     * This type is path error
     */
    public static final int PATH_EXIST = 600;
    public static final int PATH_NOT_EXIST = 601;

    public int getCode() {
        return code;
    }

    /**
     * Protected so subclasses such as MLServerException can overwrite it after calling a
     * constructor that fixed OTHER_CAUSE.
     */
    protected int code;

    /**
     * The only constructor that takes an explicit code; the other three always set OTHER_CAUSE.
     */
    public MLException(int theCode, String theMessage) {
        super(theMessage);
        this.code = theCode;
    }

    public MLException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.code = OTHER_CAUSE;
    }

    /**
     * The message is derived by Throwable from the cause's toString, and the code stays
     * OTHER_CAUSE.
     */
    public MLException(Throwable throwable) {
        super(throwable);
        this.code = OTHER_CAUSE;
    }

    public MLException(String theMessage) {
        super(theMessage);
        this.code = OTHER_CAUSE;
    }

    /**
     * Returns the bare message without the class-name prefix. Falls back to the default form only
     * when the message is null or empty, so it never yields an empty string.
     */
    @Override
    public String toString() {
        if (TextUtils.isEmpty(this.getMessage())) {
            return super.toString();
        }
        return this.getMessage();
    }

}
