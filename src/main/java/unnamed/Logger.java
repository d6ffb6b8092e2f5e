/*
 * Static logging front end. Each message goes to the platform log only when the model's logging
 * flag is on. It also goes to an optional registered handler, whatever that flag says. Verbose
 * messages additionally require the debug flag on both paths.
 */
package unnamed;

import android.util.Log;

import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.models.CardFlight;

public class Logger {
    private static LoggingHandler handler;
    public static void setLoggingHandler(LoggingHandler h)
    {
        // The handler is stored statically, so one handler serves every caller; passing null stops
        // handler output.
        handler = h;
    }
    public static void init() {}
    public static void debug(String val) { logDebug(val); }
    /**
     * trace maps to the verbose level, so it is silent unless the debug flag is set.
     */
    public static void trace(String val) { logVerbose(val); }
    public static void logDebug(String val)
    {
        if(CardFlight.loggingEnabled) {
            Log.d("[sdk_logging]", val);
        }
        if(handler != null)
        {
            handler.Log("[sdk_logging]:  " + val);
        }
    }
    public static void logInfo(String val)
    {
        if(CardFlight.loggingEnabled) {
            Log.i("[sdk_logging]", val);
        }
        if(handler != null)
        {
            handler.Log("[sdk_logging]:  " + val);
        }
    }
    public static void logVerbose(String val)
    {
        if(CardFlight.loggingEnabled && CardFlight.isLoggingDebug)
        {
            Log.d("[sdk_debug]", val);
        }
        if(handler != null && CardFlight.isLoggingDebug)
        {
            handler.Log("[sdk_debug]: " + val);
        }
    }
}
