/*
 * Stand-in for the z/OS console library's operator command callback; it has only what the
 * wrapper needs.
 */
package com.ibm.jzos;

public interface MvsCommandCallback {

  void handleStart(String suboptions);

  void handleModify(String applData);

  boolean handleStop();
}
