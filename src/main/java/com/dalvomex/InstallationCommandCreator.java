package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

/*
 * For internal use. The install command creator.
 */
class InstallationCommandCreator {

    /**
     * Construct a fetch command for an installation.
     *
     * @param installation The installation being fetched.
     * @param callback     The callback that is called when the fetch completes.
     * @return A fetch command.
     * @see Command
     */
    public static <T extends MLInstallation> Command constructFetch(T installation, GetCallback<T> callback) {
        // A fetch needs a server object id; unsaved installations are rejected before any request
        // is built.
        if (TextUtils.isEmpty(installation.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }
        String uri = String.format("%s/installations/%s", DalvoMex.restApiUrl, installation.getObjectId());

        MLRequest request =
                new MLRequest.Builder()
                        .url(uri)
                        .method(MLRequest.Method.GET)
                        .headers(MLHeaders.defaultHeaders())
                        .build();

        return Command.createCommand(request, new TaskFetch(installation, callback));
    }

    /**
     * Throws if the installation is null or has no class name.
     */
    public static Command constructSave(MLInstallation installation, SaveCallback callback) {
        Validator.assertNotNull(installation, "Object");
        if (TextUtils.isEmpty(installation.getClassName())) {
            throw MLExceptionHandler.missingClassName();
        }

        // beforeSave runs before the dirty check, so changes it makes can make the object dirty.
        installation.beforeSave();

        if (!installation.isDirty()) {
            // Clean objects give an idle command that calls back without a request.
            return Command.idle(callback, null, null);
        }

        installation.validateSave();

        // The object id is appended when it exists, giving "installations/<id>"; otherwise the URI
        // is just "installations".
        String uri = "installations" + (installation.getObjectId() == null ? "" : "/" + installation.getObjectId());
        return DataCommandCreator.internalConstructSave(uri, null, installation, callback);
    }

}
