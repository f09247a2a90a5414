/*
 * Writes timestamped, level-tagged log lines to standard output through static methods, filtered
 * by one process-wide verbosity number. Each public logging method funnels into log, which drops
 * the message when the current verbosity is lower than the message's level. Otherwise log builds
 * the whole line in memory and prints it while holding the class lock, so lines from different
 * threads are not interleaved. Higher verbosity means more output, and the default, DEBUG, lets
 * every level through.
 */
package com.rennetix.common2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class CommonLogger {


    /*
      * logging level
      */
    public static final int DEBUG = 5;

    public static final int INFO = 4;

    public static final int WARN = 3;

    public static final int ERROR = 2;

    public static final int FATAL = 1;

    private static int verbose = DEBUG;

    private CommonLogger() {

    }

    /*
      * check debug level is enable or not.
      */
    public static boolean isDebugEnabled() {
        return verbose >= DEBUG;
    }

    public static boolean isInfoEnabled() {
        return verbose >= INFO;
    }

    public static boolean isWarningEnabled() {
        return verbose >= WARN;
    }

    public static boolean isErrorEnabled() {
        return verbose >= ERROR;
    }

    /**
     * Maps the current verbosity back to a level name; any other value, such as 7 set through
     * setVerbose, yields "n/a (7)".
     */
    public static String getLoglevelString() {
        if(verbose == DEBUG) return "DEBUG";
        else if(verbose == INFO) return "INFO";
        else if(verbose == WARN) return "WARN";
        else if(verbose == ERROR) return "ERROR";
        else if(verbose == FATAL) return "FATAL";
        return "n/a (" + verbose + ")";
    }


    /*
     * get verbose of logging
     */
    public static int getVerbose() {
        return verbose;
    }


    /*
     * set verbose of logging
     */
    public static void setVerbose(int in_verbose) {
        // No range check is made: values above 5 filter like DEBUG, and 0 or below silences every
        // level, fatal included.
        verbose = in_verbose;
    }

    public static void info(String s) {log(s, null, INFO);}

    /*
     * log warning message to log channel
     */
    public static void warn(String s) {log(s, null, WARN);}

    /*
     * log fatal message to log channel
     */
    public static void fatal(String s) {log(s, null, FATAL);}

    /*
     * log error message to log channel
     */
    public static void error(String s) {log(s, null, ERROR);}

    /*
     * log error message to log channel
     */
    public static void error(String s, Throwable t) {log(s, t, ERROR);}

    /*
     * log debug message to log channel
     */
    public static void debug(String s) { log(s, null, DEBUG); }

    /*
     * log debug message with throwable to log channel
     */
    public static void debug(String s, Throwable t) { log(s, t, DEBUG); }

    /**
     * Synchronized on the class, the same monitor log already holds when it calls this, so the
     * nested acquisition is reentrant.
     */
    private synchronized static void logToConsole(String logMessage) {
        System.out.println(logMessage);
    }

    private static void log(String s, Throwable t, int type) {

        // Filtering happens before any formatting, so suppressed messages cost no date formatting
        // or string building.
        if (verbose < type) {
            return;
        }

        PrintWriter pw = null;
        synchronized (CommonLogger.class) {
            try {
                StringWriter sw = new StringWriter();
                pw = new PrintWriter(sw);
                // print date and time
                String date = DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()));
                pw.print(date);
                switch (type) {
                    case FATAL:
                        pw.print(" <FATAL> ");
                        break;
                    case ERROR:
                        pw.print(" <ERROR> ");
                        break;
                    case WARN:
                        // WARN and INFO carry two trailing spaces so that all five tags are nine
                        // characters wide and the thread names line up.
                        pw.print(" <WARN>  ");
                        break;
                    case INFO:
                        pw.print(" <INFO>  ");
                        break;
                    case DEBUG:
                        pw.print(" <DEBUG> ");
                        break;
                }
                pw.print(Thread.currentThread().getName());
                pw.print(" - ");
                // With a throwable, its stack trace is written on the lines after the message in
                // the same buffer.
                if (t != null) {
                    pw.println(s);
                    t.printStackTrace(pw);
                }
                else{
                    pw.println(s);
                }

                String out = sw.getBuffer().toString();
                logToConsole(out);

            } catch (Throwable ignoredException) {
                ignoredException.printStackTrace();
                // ignore anything rising from here
                return;
            } finally {
                if (pw != null){
                    pw.close();
                }
            }
        }
    }

}
