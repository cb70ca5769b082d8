package com.ibm.jzosekm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/* Starts the program as its users do: a java child process on target/classes. */
class EKMConsoleWrapperTest {

  static ProcessBuilder program(String... args) {
    ProcessBuilder builder = new ProcessBuilder(
        System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
        "com.ibm.jzosekm.EKMConsoleWrapper");
    builder.command().addAll(java.util.List.of(args));
    builder.environment().put("_BPX_JOBNAME", "KM1");
    return builder;
  }

  @Test
  void withoutArgumentsPrintsUsageAndExits8() throws Exception {
    File err = File.createTempFile("usage", ".txt");
    err.deleteOnExit();
    Process process = program().redirectError(err).start();
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    assertEquals(8, process.exitValue());
    assertEquals("Usage: EKMConsoleWrapper <class> <args>...",
        new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
  }
}
