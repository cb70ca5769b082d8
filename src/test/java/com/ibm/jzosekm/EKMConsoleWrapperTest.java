/*
 * Runs the wrapper as its users do, as a java child process on target/classes with jobname KM1,
 * and checks what it shows. Operator commands are typed into the child's standard input, and a
 * reader thread queues each standard output line. start launches the wrapper with the server class
 * and blocks until the server's start line. await then takes lines from that queue up to a given
 * prefix, and stop kills the process after each test.
 */
package com.ibm.jzosekm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/*
 * Starts the program as its users do: a java child process on target/classes, operator lines
 * typed on its standard input, the console read from its standard output.
 */
class EKMConsoleWrapperTest {

  /**
   * Expected reply when modify data is not wrapped in single quotes.
   */
  static final String REJECTED = "EKM command rejected. Command must be bounded by single quotes. "
      + "sample: appl='EKM_command'";

  Process process;
  PrintWriter operator;
  /**
   * Only the reader thread fills this and only await takes from it, so a line one await consumes
   * is never seen by a later await in the same test.
   */
  final BlockingQueue<String> console = new LinkedBlockingQueue<>();

  static ProcessBuilder program(String... args) {
    ProcessBuilder builder = new ProcessBuilder(
        System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
        "com.ibm.jzosekm.EKMConsoleWrapper");
    builder.command().addAll(List.of(args));
    // The console matches F and P commands against this jobname, case-insensitively, so tests
    // address KM1.
    builder.environment().put("_BPX_JOBNAME", "KM1");
    return builder;
  }

  /* Starts the server through the wrapper and waits for its start line, before which the
   * wrapper has not yet joined the server's input. */
  List<String> start(String... serverArgs) throws Exception {
    ProcessBuilder builder = program("com.ibm.keymanager.EKMServer");
    builder.command().addAll(List.of(serverArgs));
    // Standard error goes nowhere, so no one has to read it.
    process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
    operator = new PrintWriter(process.getOutputStream(), true);
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null; ) {
          console.add(line);
        }
      }
      catch (Exception e) {
        // the process has ended
      }
    });
    // A reader blocked on a live child must not keep the test JVM running.
    reader.setDaemon(true);
    reader.start();
    return await("EKMServer started with", 30);
  }

  /* The console lines up to and including the first that starts with text. */
  List<String> await(String text, long seconds) throws Exception {
    List<String> seen = new ArrayList<>();
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
    while (true) {
      // The wait left shrinks on each pass; once it is zero or less, poll returns null at once and
      // the assertion fails, listing the lines seen so far.
      String line = console.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
      assertNotNull(line, "no console line starting with '" + text + "' after " + seen);
      seen.add(line);
      if (line.startsWith(text)) {
        return seen;
      }
    }
  }

  @AfterEach
  void stop() {
    if (process != null) {
      process.destroyForcibly();
    }
  }

  @Test
  void withoutArgumentsPrintsUsageAndExits8() throws Exception {
    // The exit code and usage text come from standard error, read after the child has ended.
    Process usage = program().start();
    assertTrue(usage.waitFor(30, TimeUnit.SECONDS));
    assertEquals(8, usage.exitValue());
    assertEquals("Usage: EKMConsoleWrapper <class> <args>...",
        new String(usage.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim());
  }

  @Test
  void startShowsBannerAndHandsOnAllButTheFirstArgument() throws Exception {
    List<String> lines = start("a", "b");
    // The banner shows the modify and stop forms, filled in with the jobname.
    assertTrue(lines.contains("    F KM1,APPL='EKM command'"), lines.toString());
    assertTrue(lines.contains("    P KM1"), lines.toString());
    // The first argument names the class, so only a and b reach the server.
    assertEquals("EKMServer started with [a, b]", lines.get(lines.size() - 1));
  }

  @Test
  void statusIsSentAfterFiveSecondsAndItsReplyStripped() throws Exception {
    start();
    long started = System.nanoTime();
    // The server prints "# status: running, 1 commands received"; matching on "status: running"
    // checks that the wrapper strips the "# " prefix.
    List<String> lines = await("status: running", 30);
    // Four seconds rather than five leaves slack for timing.
    assertTrue(System.nanoTime() - started > TimeUnit.SECONDS.toNanos(4), lines.toString());
  }

  @Test
  void quotedCommandReachesServerAndUnquotedAreRejected() throws Exception {
    start();
    operator.println("F KM1,APPL=listdrives");
    // Taking get(0) requires the rejection to be the very next console line.
    assertEquals(REJECTED, await("EKM command", 30).get(0));
    // Lowercase still matches the jobname, but a lone quote does not bound a command.
    operator.println("f km1,appl='");
    assertEquals(REJECTED, await("EKM command", 30).get(0));
    operator.println("F KM1,APPL='listdrives'");
    List<String> lines = await("listdrives: unknown command", 30);
    // The rejected lines would have been answered before this one had they reached the server.
    assertFalse(lines.stream().anyMatch(line -> line.contains("unknown command")
        && !line.equals("listdrives: unknown command")), lines.toString());
  }

  @Test
  void quitStopsServerAndIsAnsweredLater() throws Exception {
    start();
    operator.println("F KM1,APPL='QUIT'");
    await("stopekm: server stopped", 30);
    long stopped = System.nanoTime();
    await("stopekm, quit, or exit EKM command received", 30);
    // The wrapper's own reply to QUIT must come more than ten seconds after the server's stop
    // line.
    assertTrue(System.nanoTime() - stopped > TimeUnit.SECONDS.toNanos(10));
  }

  @Test
  void operatorStopStopsServerAndEndsTheProcess() throws Exception {
    start();
    operator.println("P KM1");
    await("stopekm: server stopped", 30);
    await("EKM stop command received", 30);
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    // The P command ends the whole process with exit value 0.
    assertEquals(0, process.exitValue());
  }
}
