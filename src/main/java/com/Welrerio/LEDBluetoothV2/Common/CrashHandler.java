/*
 * Process-wide uncaught-exception handler that writes a crash report to external storage. init
 * records the previous default handler and installs this one. On a crash, the app version, device
 * model and OS version are copied from App into a Properties set. writeCrashLog then writes those
 * properties and the full stack trace to a time-stamped file, and control passes on to the
 * previous handler.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.content.Context;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
   private static CrashHandler instance;
   private Properties reportProperties = new Properties();
   private Context context;
   private Thread.UncaughtExceptionHandler defaultHandler;

   private CrashHandler() {
   }

   public static CrashHandler getInstance() {
      if (instance == null)
         instance = new CrashHandler();
      return instance;
   }

   private boolean ensureDirectory(String dirPath) {
      File file = new File(dirPath);
      return file.exists() || file.mkdirs();
   }

   /**
    * Returns false even after logging, so uncaughtException passes the crash to the previous
    * handler whenever one exists.
    */
   private boolean handleException(Throwable ex) {
      if (ex == null)
         return false;
      collectDeviceInfo(context);
      writeCrashLog(ex);
      return false;
   }

   /**
    * Returns the log file name, or null when writing throws. The properties are written first,
    * then the trace text. The exception key is set only when the throwable has a localized message
    * or a plain message.
    */
   private String writeCrashLog(Throwable e) {
      String path;
      String fileName;
      StringWriter sw;
      PrintWriter out;
      File file;
      FileOutputStream fout;
      sw = new StringWriter();
      out = new PrintWriter(sw);
      e.printStackTrace(out);
      out.println();
      // printStackTrace already includes the "Caused by" chain, so each cause also appears again
      // as its own trace after the top one.
      for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
         cause.printStackTrace(out);
      String log = sw.toString();
      out.close();
      if (e.getLocalizedMessage() != null)
         reportProperties.put("EXEPTION", e.getLocalizedMessage());
      else if (e.getMessage() != null)
         reportProperties.put("EXEPTION", e.getMessage());
      try {
         path = Environment.getExternalStorageDirectory().getPath()
            + "/MagicLight/";
         // The millisecond timestamp keeps file names distinct, and the stream is opened in append
         // mode.
         SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
         ensureDirectory(path);
         fileName = "crash-" + fmt.format(new Date()) + ".log";
         file = new File(path, fileName);
         fout = new FileOutputStream(file, true);
         reportProperties.store(fout, "");
         fout.write(log.getBytes());
         fout.flush();
         fout.close();
      } catch (Exception ex) {
         fileName = null;
      }
      return fileName;
   }

   /**
    * Must run before any crash so that context and defaultHandler are set. Calling it again would
    * record this handler as its own previous handler.
    */
   public void init(Context ctx) {
      context = ctx;
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(this);
   }

   /**
    * Reads from App's instance and overwrites the same three keys on every call.
    */
   public void collectDeviceInfo(Context ctx) {
      App application = App.getInstance();
      reportProperties.put("versionName", application.appVersionName);
      reportProperties.put("phoneMODEL", application.model);
      reportProperties.put("androidOSVer", application.osVersion);
   }

   @Override
   public void uncaughtException(Thread thread, Throwable ex) {
      // The fallback branch runs only when there is no previous handler. It waits three seconds,
      // kills the process and exits with status 10.
      if (!handleException(ex) && defaultHandler != null) {
         defaultHandler.uncaughtException(thread, ex);
      } else {
         try {
            Thread.sleep(3000);
         } catch (InterruptedException ex1) {
         }
         Process.killProcess(Process.myPid());
         System.exit(10);
      }
   }
}
