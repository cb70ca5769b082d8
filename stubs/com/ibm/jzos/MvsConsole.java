/*
 * Stand-in for the z/OS console library's MvsConsole; it does only what the wrapper needs.
 * The operator console is the terminal: messages go to the process's own standard output and
 * operator commands, one a line, come from its own standard input.
 */
package com.ibm.jzos;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MvsConsole {

  // Not System.out: the wrapper points it at a pipe that feeds wto, so writing there would loop.
  private static final PrintStream terminal =
      new PrintStream(new FileOutputStream(FileDescriptor.out), true);
  private static final Pattern MODIFY = Pattern.compile("(?i)F\\s+([^,\\s]+),APPL=(.*)");
  private static final Pattern STOP = Pattern.compile("(?i)P\\s+(\\S+)\\s*");

  private static volatile MvsCommandCallback callback;
  private static Thread listener;

  public static void wto(String message, int routcde, int desccode) {
    terminal.println(message);
  }

  public static void registerMvsCommandCallback(MvsCommandCallback commandCallback) {
    callback = commandCallback;
  }

  public static synchronized boolean isListening() {
    return listener != null;
  }

  public static synchronized void startMvsCommandListener() {
    listener = new Thread() {
      public void run() {
        // Not System.in either: the wrapper replaces it with the server's input.
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(new FileInputStream(FileDescriptor.in)));
        try {
          String line;
          while ((line = reader.readLine()) != null) {
            command(line);
          }
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    };
    listener.setDaemon(true);
    listener.start();
  }

  static void command(String line) {
    String jobname = ZUtil.getCurrentJobname();
    Matcher modify = MODIFY.matcher(line);
    Matcher stop = STOP.matcher(line);
    MvsCommandCallback handler = callback;
    if (modify.matches() && modify.group(1).equalsIgnoreCase(jobname) && handler != null) {
      handler.handleModify(modify.group(2));
    }
    else if (stop.matches() && stop.group(1).equalsIgnoreCase(jobname)) {
      // As the real console's STOP does by default when no callback keeps the job running.
      if (handler == null || handler.handleStop()) {
        System.exit(0);
      }
    }
    else {
      wto("Command not accepted: " + line, 64, 1024);
    }
  }
}
