/*
 * Pairs a request with the task that runs it and chooses where callbacks run. Construction links
 * the task back to its command and sends callbacks to the worker thread's main handler by default.
 * execute first asks the beforeExecute hook, which subclasses override to skip the task.
 */
package com.dalvomex;

import android.os.Handler;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

class Command
{
  public MLRequest request;
  public RestTask restTask;
  private Handler callbackHandler;
  Command(MLRequest request, RestTask restTask)
  {
    this.request = request;
    setRestTask(restTask);
    callbackOn(DalvoMex.workerThread.getMainHandler());
  }

  public void setRestTask(RestTask task){
    this.restTask = task;
    if (this.restTask != null)
    {
      this.restTask.setCommand(this);
    }
  }
  public static Command createCommand(MLRequest request, RestTask task)
  {
    return new Command(request, task);
  }

  public Command callbackOn(Handler handler)
  {
    this.callbackHandler = handler;
    return this;
  }

  public Command callbackOnMainHandler()
  {
    callbackHandler = DalvoMex.workerThread.getMainHandler();
    return this;
  }

  /*
   * General utility methods
   */
  public JSONObject validateResult(JSONObject result) throws MLException
  {
    // The validator returns the server error found in the result, or null when there is none;
    // subclasses extend this to treat other fields as failures.
    MLException err = Validator.validate(result);
    if(err != null)
    {
      throw err;
    }

    return result;
  }

  /*
   * Default task
   */
  void execute()
  {
    if (beforeExecute() && restTask!=null)
    {
      restTask.execute();
    }
  }

  protected boolean beforeExecute(){
    return true;
  }

  /*
   * Callback
   */
  public void callback(Runnable runnable)
  {
    // With no handler, the runnable runs at once on the calling thread.
    if(callbackHandler != null)
    {
      callbackHandler.post(runnable);
    }
    else
    {
      runnable.run();
    }
  }

  public MLRequest getRequest()
  {
    return request;
  }

  public static <T> Command idle(final MLCallback<T> cb, final T response, final MLException err)
  {
    // Has no request or task; execute hands the given response and error straight to the callback
    // on the executing thread, without going through the handler.
    return new Command(null, null)
    {
      @Override
      void execute()
      {
        if (cb != null)
        {
          cb.internalDone(response, err);
        }
      }
    };
  }
}
