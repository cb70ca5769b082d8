package com.ibm.jzosekm;

import com.ibm.jzos.MvsCommandCallback;
import com.ibm.jzos.MvsConsole;
import com.ibm.jzos.ZUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Method;

/**
 * This class calls the EKM server with its arguments, and redirect its System.out and
 * System.in stream to the operator console.
 * The Operators can issue EKM commands by issuing the following command
 * from the console:
 * f <ekm job name>,appl='<ekm command>'
 */
public class EKMConsoleWrapper {

  public static void main(String[] args) throws Exception {

    // At least one argument is required because invokeMain drops the first one; with none, the
    // copy array would get a negative size.
    if (args.length < 1) {
      System.err.println("Usage: EKMConsoleWrapper <class> <args>...");
      System.exit(8);
    }


    // Both streams must be redirected before invokeMain, so that EKM uses them from the start.
    redirectSystemOut();  /* divert EKM messages to console */ 
    redirectSystemIn();   /* re-direct EKM input from an MVS console. */ 
    invokeMain(args);
  }

  /*
   * SystemOut is captured and sent to the operator console.
   */
  static void redirectSystemOut()
    throws Exception {

    PipedOutputStream out = new PipedOutputStream();
    PrintStream pout = new PrintStream(out);
    PipedInputStream os = new PipedInputStream(out);
    final BufferedReader  reader =
                  new BufferedReader(new InputStreamReader(os));
    Thread writer = new Thread() {
      public void run() {
        try {
          String line = null;
          while ((line = reader.readLine()) != null) {
          // Strips the leading "# " prefix from an output line before it is written to the
          // console.
          if(line.startsWith("# ")) {
            line = line.substring(2, line.length());
          }
            MvsConsole.wto(line, 64, 1024);
          }
        }
        catch (IOException e) {
        e.printStackTrace();
        }
      }
    };  /* end writer thread */

    writer.start();                      // Start the writer
    System.setOut(pout);                 // Redirect System.out
  } /* end redirect System.out */

  /* 
   * after a short delay, issue the command "status" to EKM
   * ala the interactive EKM  
   */
  static void statustheEKM(final Writer writer)
    throws Exception {
    Thread injector = new Thread() {
      public void run() {
        try {
          //wait 5 seconds
          sleep(5000L);
        }
        catch (Exception e) {
          e.printStackTrace();
        }            
        /* Issue a status command to EKM */
        try {
          writer.write("status" + "\n");
          writer.flush();
        }
        catch (java.io.IOException e) {
        }
        //goto sleep to leave it waiting for MVS console operator commands 
        while(true) {
          try {
            sleep(1000000L);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }// end sleep loop
      }// end run
    };// end start injector thread

    injector.start();// Start the writer
  } /* end status command injector */

  /* 
   *if STOPEKM, EXIT, or QUIT from operator console 
   *or if P from system operator command 
   * inject the "stopekm" string into the stream to ekm 
   */
  static void stoptheEKM(final Writer writer)
    throws Exception {
    Thread injector = new Thread() {
      public void run() {

        /* Issue a stopekm command to stop the EKM */
        try {
          writer.write("stopekm" + "\n");
          writer.flush();
        }
        catch (java.io.IOException e) {
        }
        //goto sleep to keep the thread alive
        while(true) {
          try {
            sleep(100000L);
             }
          catch (Exception e) {
            e.printStackTrace();
          }
        }// end sleep loop
      }// end run
    };// end start injector thread

    injector.start();// Start the writer
  } /* end stopekm command injector */

  /*
   * SystemIn is redirected from the operator console.
   */
  static void redirectSystemIn()
      throws Exception {

    // Starts the command listener only if it is not already running.
    if (!MvsConsole.isListening()) {
         MvsConsole.startMvsCommandListener();
          }
    
    String jobname = ZUtil.getCurrentJobname();
    MvsConsole.wto("EKM wrapper V2.1 for EKM2.1\n"
                  +"EKM console interaction is now available.\n"
                  +"To submit commands to the EKM from the console:\n"
                  +"    F "+jobname+",APPL='EKM command'\n"
                  +"To stop the EKM properly:\n"
                  +"    P "+jobname, 
      32, 16);

    /** create an input stream for interactive EKM console operation */
    PipedOutputStream out = new PipedOutputStream();
    final Writer writer = new OutputStreamWriter(out);

    /** send an initial status command to EKM */
    statustheEKM(writer);
    /* register a callback for console modify and stop commands */
    MvsConsole.registerMvsCommandCallback(new MvsCommandCallback() {
      public void handleStart(String suboptions) { }
    
      public void handleModify(String applData) {
        try 
        {
          
          /* submit MVS command string to EKM */
          if( applData.startsWith("\'") & applData.endsWith("\'") &
	      (applData.indexOf("\'") != applData.lastIndexOf("\'")) )
          {
            // Reached only when there is a quote at each end and they are distinct, so a lone ' is
            // rejected; "'QUIT'" becomes "quit'", and the prefix test ignores the trailing quote.
            String command = applData.substring(1).toLowerCase();// skip leading '
	    if( command.startsWith("stopekm") || 
	        command.startsWith("exit") || 
	        command.startsWith("quit") )
	    {
		    try
		    {		
		      stoptheEKM(writer);
		      // Waits 12 seconds so EKM can act on stopekm before the console reply is written.
		      Thread.sleep(12000L);
		    }
		    catch (Exception e) 
		    {
		      e.printStackTrace();
		    }
		
		    MvsConsole.wto("stopekm, quit, or exit EKM command received", 
			64, 1024);
		    return;
	    }
            // Strips both quotes, so "'status'" is sent as "status".
            applData = applData.substring(1,applData.length()-1);///strip ''
            writer.write(applData+"\n");
            writer.flush();
          }else{
            MvsConsole.wto("EKM command rejected. "+
	      "Command must be bounded by single quotes. "+
	      "sample: appl='EKM_command'", 
	      64, 1024); 
          }
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }// end handleModify
    
      public boolean handleStop() {
        try 
        {
          stoptheEKM(writer); 
          Thread.sleep(12000L);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        
        MvsConsole.wto("EKM stop command received",
	  64, 1024);
        
        return true;
      }
    });
    System.setIn(new PipedInputStream(out));
  } /* end redirectSystemIn */

  /** invoke EKM mainline */
  static void invokeMain(String[] args)
    throws Exception {
    // Drops the first argument, so {"X", "-a"} becomes {"-a"}.
    String[] args2 = new String[args.length - 1];
    System.arraycopy(args, 1, args2, 0, args2.length);
    Class c = Class.forName("com.ibm.keymanager.EKMServer");
    Method m = c.getMethod("main", String[].class);
    // The args2 array is wrapped in Object[] so it reaches main as a single String[] parameter
    // instead of being spread into separate arguments.
    m.invoke(c, new Object[] { args2 });
  }

}
