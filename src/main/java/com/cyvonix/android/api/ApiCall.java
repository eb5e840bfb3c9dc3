package com.cyvonix.android.api;

import java.util.List;

/**
 * Pairs up an API method name with its parameters and result callback.
 */

class ApiCall {

  /**
   * These fields are public and are read directly by ApiCallTask.
   */
  public String method;
  public List parameters;
  public RdioApiCallback callback;

  public ApiCall(Rdio r, String the_method, List the_parameters, RdioApiCallback the_callback) {
    method = the_method;
    parameters = the_parameters;
    callback = the_callback;
  }
}
