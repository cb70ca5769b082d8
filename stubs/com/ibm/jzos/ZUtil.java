/*
 * Stand-in for the z/OS console library's ZUtil; it does only what the wrapper needs.
 */
package com.ibm.jzos;

public class ZUtil {

  /* _BPX_JOBNAME names a job on z/OS UNIX; elsewhere the user stands for it. */
  public static String getCurrentJobname() {
    String jobname = System.getenv("_BPX_JOBNAME");
    return jobname != null ? jobname : System.getProperty("user.name").toUpperCase();
  }
}
