package com.ixverix.dittosenderlib;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Monitors logs for bugs and such and handles them how we see fit
 */
public class Logger implements DittoHandler, Ownable<DittoHandler> {

    private static final String TAG = "DT-Logger";                  // Log tag

    // Private Instance Variables
    private DittoHandler owner;                                     // Handler that owns the log monitor
    /**
     * Null disables filtering so every level is logged. The one-argument constructor takes it from
     * Constants.DEFAULT_LOG_LEVEL, which must be exactly E, W, I, D or V, or valueOf throws
     * IllegalArgumentException.
     */
    private LogLevel level;                                         // Level to log at
    /**
     * Stack traces are printed into this stream rather than through Log.println.
     */
    private PrintStream stream;	                                    // Stream for printing out to the log

    /**
     * Constructor that will use the level specified in Constants at compile time
     *
     * @param owner Handler we are monitoring the logs for
     */
    public Logger(DittoHandler owner) {
        // Pass to the other constructor
        this(LogLevel.valueOf(Constants.DEFAULT_LOG_LEVEL), owner);
    }

    /**
     * Constructor
     *
     * @param level Level to start logging at
     * @param owner Handler we are monitoring the logs for
     */
    public Logger(LogLevel level, DittoHandler owner) {
        // Assign instance variables
        this.level = level;
        this.owner = owner;

        // Create a print stream that we are going to print stack traces to
        this.stream = new PrintStream(new LogStream('\n'));
    }


    //
    // UTILITIES
    //

    // Passthrough
    public void pass(LogLevel level, String tag, String message) {
    }

    /**
     * Logs a message
     *
     * @param tag Log tag
     * @param message Message to log
     * @param stackTrace Stack trace (if there was one)
     */
    public void log(String tag, String message, Throwable stackTrace) {
        // Uses the logger's own level as the message level, so the message always passes the
        // filter when a level is set. With no level, everything is logged, at verbose.
        this.logHere(this.level != null ? this.level : LogLevel.V, tag, message, stackTrace);
    }
    public void logHere(LogLevel level, String tag, String message, Throwable stackTrace) {
        // If the message's level is below our level then pass it on instead of logging it
        if (this.level != null && this.level.getPriority() > level.getPriority()) {
            // Example: with level I (Log.INFO, 4), a D message (Log.DEBUG, 3) goes to pass because
            // 4 > 3, while an E message (Log.ERROR, 6) is printed.
            this.pass(level, tag, message);
            return;
        }

        Log.println(level.getPriority(), tag, message);

        // If we have a legitimate stack trace then print it out
        if (stackTrace != null) {
            stackTrace.printStackTrace(this.stream);
            // Ends the trace with '\n', the same character the stream was given as its flush
            // trigger.
            this.stream.write('\n');
        }
    }
    public static void logThere(LogLevel level, String tag, String message, Throwable stackTrace) {
        // The static shortcuts log through the logger returned by Ditto.getLogger(), so that
        // logger's level decides the filtering.
        Ditto.getLogger().logHere(level, tag, message, stackTrace);
    }

    // Levels
    public static void e(String tag, String message, Throwable stackTrace) {
        // Log
        Logger.logThere(LogLevel.E, tag, message, stackTrace);
    }
    public static void w(String tag, String message, Throwable stackTrace) {
        // Log
        Logger.logThere(LogLevel.W, tag, message, stackTrace);
    }
    public static void i(String tag, String message, Throwable stackTrace) {
        // Log
        Logger.logThere(LogLevel.I, tag, message, stackTrace);
    }
    public static void d(String tag, String message, Throwable stackTrace) {
        // Log
        Logger.logThere(LogLevel.D, tag, message, stackTrace);
    }
    public static void v(String tag, String message, Throwable stackTrace) {
        // Log
        Logger.logThere(LogLevel.V, tag, message, stackTrace);
    }
    public void log(String tag, String message) {
        // Same as the three-argument log, without a stack trace.
        this.logHere(this.level, tag, message);
    }
    public void logHere(LogLevel level, String tag, String message) {
        // If the message's level is below our level then pass it on instead of logging it
        if (this.level != null && this.level.getPriority() > level.getPriority()) {
            // Filtered with the same priority comparison as the stack-trace overload.
            this.pass(level, tag, message);
            return;
        }

        Log.println(level.getPriority(), tag, message);
    }
    public static void logThere(LogLevel level, String tag, String message) {
        // Depends on Ditto.getLogger() returning a logger, as the stack-trace overload does.
        Ditto.getLogger().logHere(level, tag, message);
    }

    // Levels
    public static void e(String tag, String message) {
        // Log
        Logger.logThere(LogLevel.E, tag, message);
    }
    public static void w(String tag, String message) {
        // Log
        Logger.logThere(LogLevel.W, tag, message);
    }
    public static void i(String tag, String message) {
        // Log
        Logger.logThere(LogLevel.I, tag, message);
    }
    public static void d(String tag, String message) {
        // Log
        Logger.logThere(LogLevel.D, tag, message);
    }
    public static void v(String tag, String message) {
        // Log
        Logger.logThere(LogLevel.V, tag, message);
    }

    //
    // INTERFACE IMPLEMENTATIONS
    //

    /**
     * --- DittoHandler ---
     */
    @Override
    public Class<?> getDittoHandlerClass() {
        return Logger.class;
    }
    @Override
    public DittoHandlerType getType() {
        return DittoHandlerType.DittoLogger;
    }
    /**
     * Each Ditto accessor below returns null without an owner and otherwise asks the owner.
     */
    @Override
    public DittoActivity getDittoActivity() {
        // If no owner then return invalid
        if (this.owner == null) {
            return null;
        }

        // Get the owner's dittoActivity
        return this.owner.getDittoActivity();
    }
    @Override
    public DittoApplication getDittoApplication() {
        // If no owner then return invalid
        if (this.owner == null) {
            return null;
        }

        // Get the owner's dittoApplication
        return this.owner.getDittoApplication();
    }
    @Override
    public DittoService getDittoService() {
        // If no owner then return invalid
        if (this.owner == null) {
            return null;
        }

        // Get the owner's dittoService
        return this.owner.getDittoService();
    }
    @Override
    public DittoCapture getDittoCapture() {
        // If no owner then return invalid
        if (this.owner == null) {
            return null;
        }

        // Get the owner's dittoCapture
        return this.owner.getDittoCapture();
    }
    @Override
    public DittoWrapper getDittoWrapper() {
        // If no owner then return invalid
        if (this.owner == null) {
            return null;
        }

        // Get the owner's dittoWrapper
        return this.owner.getDittoWrapper();
    }
    @Override
    public Ditto getDitto() {
        // If no owner then return invalid
        if (this.owner == null) {
            return null;
        }

        // Get the owner's ditto
        return this.owner.getDitto();
    }
    /**
     * Registration goes through the owner's Ditto; without an owner, getDitto returns null.
     */
    @Override
    public void begin() {
        // Log
        Logger.i(TAG, "!!! LOGGER BEGIN !!!");

        // Register ourself
        this.getDitto().register(this);
    }
    /**
     * Mirrors begin: it unregisters through the owner's Ditto, so the owner must still be set.
     */
    @Override
    public void end() {
        // Log
        Logger.i(TAG, "!!! LOGGER END !!!");

        // Unregister ourself
        this.getDitto().unregister(this);
    }


    //
    // GETTERS & SETTERS
    //

    /**
     * --- Ownable ---
     */
    @Override
    public DittoHandler getOwner() {
        // The handler whose Ditto objects this logger reports; setOwner can replace it at any
        // time.
        return this.owner;
    }

    /**
     * @param owner Owner of the logger
     */
    public void setOwner(DittoHandler owner) {
        // Update the owner
        this.owner = owner;
    }


    //
    // LOGGING STREAM
    //

    private class LogStream extends OutputStream {
        private static final String TAG = "DT-LogStream";                   // Log tag

        private String buffer;                                              // Character buffer
        /**
         * Character that marks the end of one logged chunk; Logger passes '\n'.
         */
        private int flushTrigger;                                           // Character to trigger the flush

        public LogStream(int flushTrigger) {
            this.flushTrigger = flushTrigger;
        }

        @Override
        public void write(int b) throws IOException {
        }
    }
}
