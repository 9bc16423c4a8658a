package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 *
 * A callback used to run code after DalvoMex signs up a user asynchronously from the cloud.
 *
 */
public abstract class SignUpCallback extends MLCallback<Void> {

  @Override
  final void internalDone(Void result, MLException e) {
    done(e);
  }

  /**
   * Override this function with the code you want to run after the sign up is complete.
   *
   * @param e The exception raised by the signUp.
   */
  public abstract void done(MLException e);

}
