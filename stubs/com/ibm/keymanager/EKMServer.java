/*
 * Stand-in for the key manager server, which cannot be had here: it only answers the commands
 * the wrapper hands on, one a line, as the server's console does, with a "# " prefix.
 */
package com.ibm.keymanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class EKMServer {

  public static void main(String[] args) throws IOException {
    System.out.println("EKMServer started with " + Arrays.toString(args));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    int received = 0;
    String command;
    while ((command = in.readLine()) != null) {
      received++;
      if (command.equals("status")) {
        System.out.println("# status: running, " + received + " commands received");
      }
      else if (command.equals("stopekm")) {
        // No System.exit: the wrapper writes its own reply, and the console's P ends the process.
        System.out.println("# stopekm: server stopped");
        return;
      }
      else {
        System.out.println("# " + command + ": unknown command");
      }
    }
  }
}
