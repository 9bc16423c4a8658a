/*
 * Builds the commands that save, fetch and delete data objects, one at a time or in batches. Each
 * builder checks for a class name and, where the route needs one, an object id, then wraps a REST
 * request in a Command with the matching task. The single save and delete commands override
 * validateResult so that a response whose number field is zero counts as a failure. A save with
 * nothing dirty returns an idle command instead of a request. onFinish delivers a result either
 * directly or through a command's handler.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class DataCommandCreator
{
  /**
   * Does nothing without a callback. With no command the callback runs on the calling thread;
   * otherwise it is posted through the command's callback handler.
   */
  static <T> void onFinish(final MLCallback<T> callback, final T response, final MLException error, Command command)
  {
    if(null == callback)return;
    if(null == command)
    {
      callback.internalDone(response, error);
    }
    else
    {
      command.callback(new Runnable()
      {
        @Override
        public void run()
        {
          callback.internalDone(response, error);
        }
      });
    }
  }
  public static Command internalConstructSave(String updatedPath, String sessionToken, MLObject object, SaveCallback callback)
  {
    Validator.assertNotNull(object, "Object");

    if (TextUtils.isEmpty(object.getClassName()))
    {
      throw MLExceptionHandler.missingClassName();
    }

    object.beforeSave();

    // The dirty check comes after beforeSave, so it sees the object as beforeSave leaves it.
    if (!object.isDirty())
    {
      // Nothing to send: the idle command reports a null response and a null error when executed.
      return Command.idle(callback, null, null);
    }

    object.validateSave();
    String url = String.format("%s/%s", DalvoMex.restApiUrl,updatedPath);
    // An object with no id yet is created with POST; one that already has an id is updated with
    // PUT.
    int method = object.getObjectId() == null ? MLRequest.Method.POST : MLRequest.Method.PUT;
    // startSave's operations go into the request body and also into the task, so the task receives
    // the same set that was sent.
    Map<String, FieldOperation> operations = object.startSave();
    JSONObject jsonObject = object.toJSONObjectForSaving(operations, PointerEncodingStrategy.getInstance());
    Map<String, String> headers = MLHeaders.defaultHeaders();

    // constructSave passes null here.
    MLHeaders.signSessionToken(headers, sessionToken);

    MLRequest request = new MLRequest.Builder()//
      .url(url)//
      .method(method)//
      .body(MLRequest.Body.from(jsonObject))//
      .headers(headers)//
      .build();

    return new Command(request, new TaskSave(object, operations, callback))
    {
      @Override
      public JSONObject validateResult(JSONObject result) throws MLException
      {
          result = super.validateResult(result);
          // A number field of 0 becomes an update failure; a missing field or any other value
          // passes.
          if(result.has("number")&& result.optInt("number") == 0){
            throw MLExceptionHandler.updateFailed();
          }
          return result;
      }
    };
  }

  public static Command constructSave(MLObject object, SaveCallback callback)
  {
    Validator.assertNotNull(object, "Object");

    if (TextUtils.isEmpty(object.getClassName()))
    {
      throw MLExceptionHandler.missingClassName();
    }

    object.beforeSave();

    if (!object.isDirty())
    {
      return Command.idle(callback, null, null);
    }

    object.validateSave();
    // Builds the path from the class name and the optional id. For example, class Post with id abc
    // gives classes/Post/abc, and an unsaved Post gives classes/Post.
    String updatedPath = String.format("classes/%s%s", object.getClassName(), (object.getObjectId()==null?"":"/"+object.getObjectId()));
    return internalConstructSave(updatedPath,null,object,callback);
  }

  public static <T extends MLObject> Command constructFetch(T object, GetCallback<T> callback)
  {
    Validator.assertNotNull(object, "Object");

    if (TextUtils.isEmpty(object.getClassName()))
    {
      throw MLExceptionHandler.missingClassName();
    }
    // Fetch addresses one stored record as classes/{className}/{objectId}, so an empty object id
    // is rejected before the URL is built.
    if (TextUtils.isEmpty(object.getObjectId()))
    {
      throw MLExceptionHandler.missingObjectId();
    }

    String url = String.format("%s/classes/%s/%s", DalvoMex.restApiUrl, object.getClassName(), object.getObjectId());

    MLRequest request = new MLRequest.Builder()//
      .url(url)//
      .method(MLRequest.Method.GET)//
      .headers(MLHeaders.defaultHeaders())//
      .build();

    return new Command(request, new TaskFetch(object, callback));
  }

  public static Command constructDelete(MLObject object, DeleteCallback callback)
  {
    Validator.assertNotNull(object, "Object");
    if (TextUtils.isEmpty(object.getClassName()))
    {
      throw MLExceptionHandler.missingClassName();
    }

    if (TextUtils.isEmpty(object.getObjectId()))
    {
      throw MLExceptionHandler.missingObjectId();
    }

    object.validateDelete();
    String url = String.format("%s/classes/%s/%s", DalvoMex.restApiUrl, object.getClassName(), object.getObjectId());
    MLRequest request = new MLRequest.Builder()//
      .url(url)//
      .method(MLRequest.Method.DELETE)//
      .headers(MLHeaders.defaultHeaders())//
      .build();

    return new Command(request, new TaskDelete(object, callback))
    {
      @Override
      public JSONObject validateResult(JSONObject result) throws MLException
      {
        result = super.validateResult(result);
        // Applies the same zero-number rule as save, reported as a delete failure.
        if(result.has("number")&& result.optInt("number") == 0){
          throw MLExceptionHandler.deleteFailed();
        }
        return result;
      }
    };
  }

  public static <T extends MLObject> Command constructBatchSave(List<T> objects, SaveCallback callback)
  {
    Validator.assertNotNull(objects, "Objects");

    // A list longer than MAX_BATCH_COUNT is rejected before any object is inspected.
    if(objects.size() > DalvoMex.Constants.MAX_BATCH_COUNT){
      throw MLExceptionHandler.batchOverflow();
    }

    boolean dirty = false;
    // The first pass checks every object and notes whether any is dirty; one dirty object is
    // enough to send the whole batch.
    for (T object : objects)
    {
      Validator.assertNotNull(object, "Object");

      if (TextUtils.isEmpty(object.getClassName()))
      {
        throw MLExceptionHandler.missingClassName();
      }

      if(object.isDirty()){
        dirty = true;
      }
    }

    if(!dirty){
      return Command.idle(callback, null, null);
    }

    // Every object is validated before any startSave, so a validation error throws before any save
    // starts.
    for (T object : objects)
    {
      object.validateSave();
    }

    String url = String.format("%s/batch", DalvoMex.restApiUrl);
    List<Map<String, FieldOperation>> operationsList = new ArrayList<>();
    // startSave runs for every object, clean ones included. operationsList keeps the objects'
    // order, so index i matches objects[i] in both the body and the task.
    for (T object : objects)
    {
      Map<String, FieldOperation> operations = object.startSave();
      operationsList.add(operations);
    }

    JSONObject jsonObject = MLObject.toJSONObjectForSaving(objects, operationsList, PointerEncodingStrategy.getInstance());

    MLRequest request = new MLRequest.Builder()//
            .url(url)//
            .method(MLRequest.Method.POST)//
            .body(MLRequest.Body.from(jsonObject))//
            .headers(MLHeaders.defaultHeaders())//
            .build();

    return new Command(request, new TaskBatchSave(objects, operationsList,callback));
  }

  public static <T extends MLObject> Command constructBatchDelete(List<T> objects, DeleteCallback callback)
  {
    Validator.assertNotNull(objects, "Objects");
    if(objects.size() > DalvoMex.Constants.MAX_BATCH_COUNT){
      throw MLExceptionHandler.batchOverflow();
    }

    // Unlike batch save there is no dirty check. Every object needs a class name and an id and
    // must pass validateDelete before the body is built.
    for (T object : objects)
    {
      Validator.assertNotNull(object, "Object");
      if (TextUtils.isEmpty(object.getClassName()))
      {
        throw MLExceptionHandler.missingClassName();
      }

      if (TextUtils.isEmpty(object.getObjectId()))
      {
        throw MLExceptionHandler.missingObjectId();
      }

      object.validateDelete();
    }

    String url = String.format("%s/batch", DalvoMex.restApiUrl);

    JSONObject jsonObject = MLObject.toJSONObjectForDeleting(objects);

    MLRequest request = new MLRequest.Builder()//
            .url(url)//
            .method(MLRequest.Method.POST)//
            .body(MLRequest.Body.from(jsonObject))//
            .headers(MLHeaders.defaultHeaders())//
            .build();


    return new Command(request, new TaskBatchDelete<T>(objects, callback));
  }
}
