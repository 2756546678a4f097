package com.db.tradingplus.server.logging.alert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Custom Layout class to format log output
 *
 */
public class LogapiSysLoggerLayout extends Layout {
    /**
     * Severity codes written as a number into each formatted line, ordered from HARMLESS 0 to
     * FATAL 6.
     */
    private static final int HARMLESS_I    = 0;
    private static final int SIGNIFICANT_I = 1;
    private static final int WARNING_I     = 2;
    private static final int MINOR_I       = 3;
    private static final int MAJOR_I       = 4;
    private static final int CRITICAL_I    = 5;
    private static final int FATAL_I       = 6;

    private static final String SIGNIFICANT = "SIGNIFICANT";
    private static final String HARMLESS    = "HARMLESS";
    private static final String WARNING     = "WARNING";
    private static final String INFO        = "INFO";
    private static final String MINOR       = "MINOR";
    private static final String MAJOR       = "MAJOR";
    private static final String CRITICAL    = "CRITICAL";
    private static final String FATAL       = "FATAL";

    private static final String API_VERSION         = " DB_2 ";
    private static final String B_SPACE             = " ";
    private static final String FORWARD_SLASH       = "/";
    private static final String COLON               = ":";
    private static final String DUMMY_EVENT_ID      = "12345";

    private static final String PROCESS_ID_COMMAND  = "echo $PPID";
    private static final String USER_ID_PROPERTY    = "user.name";

    private static final String OS_NAME     = "os.name";
    private static final String SUN_OS      = "SunOS";
    private static final String LINUX_OS    = "Linux";

    private static final String SH = "/bin/sh";

    // default mappings for log4j to syslog severities
    private int DEBUG_MAP = SIGNIFICANT_I;
    /**
     * Every log4j level maps to SIGNIFICANT (1) until a setter such as setInfo changes it.
     */
    private int INFO_MAP  = SIGNIFICANT_I;
    private int WARN_MAP  = SIGNIFICANT_I;
    private int ERROR_MAP = SIGNIFICANT_I;
    private int FATAL_MAP = SIGNIFICANT_I;

    /**
     * Initial buffer capacity and also the description cap: descriptions longer than 255
     * characters are cut to 255.
     */
    protected final int BUF_SIZE = 256;

    private String processName;
    private String userID;
    /**
     * Stays null on systems other than Solaris or Linux, and becomes empty if running the shell
     * command throws.
     */
    private String pid;

    private String metaProject; // value of metaProject for Tivoli
    private String project; // value of project for Tivoli
    private String logapiVersion; // value of logapiVersion for Tivoli
    private String projectVersion; // value of projectVersion

    private boolean userPrinting = false; // false by default
    private boolean pidPrinting  = false; // false by default

    public LogapiSysLoggerLayout()
    {
        // get user id
        userID = System.getProperty(USER_ID_PROPERTY);

        // get process id
        String osName = System.getProperty(OS_NAME);

        // on Solaris or Linux, use the "echo $PPID" shell command to find the pid
        if (osName.indexOf(SUN_OS) != -1 || osName.indexOf(LINUX_OS) != -1)
        {
            try
            {
                // $PPID in the child shell is the pid of its parent, which is this JVM.
                Process proc_pid = Runtime.getRuntime().exec(new String[]{SH, "-c", PROCESS_ID_COMMAND});

                String str = null;
                BufferedReader bufin = new BufferedReader(new InputStreamReader(proc_pid.getInputStream()));
                try
                {
                    // Keeps the last line printed. Empty output leaves pid null.
                    while ((str = bufin.readLine()) != null)
                    {
                        pid = str.trim();
                    }
                }
                finally
                {
                    // Closing the reader and destroying the process in finally releases the child
                    // even when reading fails.
                    bufin.close();
                    proc_pid.destroy();
                }
            }
            catch (IOException ie)
            {
                // An empty pid still prints as "[]" in the header rather than the dummy id.
                pid = "";
            }
        }
    }

    public void activateOptions() {}

    /**
     * Returning true tells appenders that this layout leaves stack traces out, so they must write
     * them themselves, as NirvanaLogMonitorAppender does.
     */
    public boolean ignoresThrowable() {
        return true;
    }

    public void setProcessName( String processName ) {
        // stripWhitespace removes every whitespace character, not just the ends, so "my proc"
        // becomes "myproc". A null argument throws NullPointerException.
        this.processName = stripWhitespace(processName);
    }

    public String getProcessName() {
        return this.processName;
    }

    public void setMetaProject( String metaProject ) {
        this.metaProject = stripWhitespace(metaProject);
    }

    public String getMetaProject() {
        return this.metaProject;
    }

    public void setProject(String project) {
        this.project = stripWhitespace(project);
    }

    public String getProject() {
        return this.project;
    }

    public void setProjectVersion( String projectVersion ) {
        this.projectVersion = stripWhitespace(projectVersion);
    }

    public String getProjectVersion() {
        return this.projectVersion;
    }

    public void setLogApiVersion( String logapiVersion ) {
        this.logapiVersion = stripWhitespace(logapiVersion);
    }

    public String getLogApiVersion() {
        return this.logapiVersion;
    }

    public void setUserPrinting(boolean on) {
        this.userPrinting = on;
    }

    public boolean getUserPrinting() {
        return this.userPrinting;
    }

    public void setPidPrinting(boolean on) {
        this.pidPrinting = on;
    }

    public boolean getPidPrinting() {
        return this.pidPrinting;
    }

    /**
    * These are the setters for the mapping of Log4j levels into
    * Tivoli Priority Settings (ie: log4j.info = TIVOLI ERROR)
    * The mapping occurs in the format() method.
    */

    /**
     * Sets the mapping for DEBUG level
     */
    public void setDebug( String mapString ) {
        if (mapString != null)
        {
            // translate the string representation to an int that can be used
            // for lookup with the log levels
            this.DEBUG_MAP = getTivoliMapping(mapString);
        }
    }

    /**
     * Sets the mapping for INFO level
     */
    public void setInfo( String mapString ) {
        if (mapString != null)
        {
            // translate the string representation to an int that can be used
            // for lookup with the log levels
            this.INFO_MAP = getTivoliMapping(mapString);
        }
    }

    /**
     * Sets the mapping for WARN level
     */
    public void setWarn( String mapString ) {
        if (mapString != null)
        {
            // translate the string representation to an int that can be used
            // for lookup with the log levels
            this.WARN_MAP = getTivoliMapping(mapString);
        }
    }

    /**
     * Sets the mapping for ERROR level
     */
    public void setError( String mapString ) {
        if (mapString != null)
        {
            // translate the string representation to an int that can be used
            // for lookup with the log levels
            this.ERROR_MAP = getTivoliMapping(mapString);
        }
    }

    /**
     * Sets the mapping for FATAL level
     */
    public void setFatal( String mapString ) {
        if (mapString != null)
        {
            // translate the string representation to an int that can be used
            // for lookup with the log levels
            this.FATAL_MAP = getTivoliMapping(mapString);
        }
    }

    /**
     * Matching ignores case, so "major" gives 4. Null, unknown names and INFO all fall back to
     * SIGNIFICANT (1).
     */
    public int getTivoliMapping(String severityStr)
    {
        // assign "SIGNIFICANT" as default
        int tivoliEquivalent = SIGNIFICANT_I;

        if (severityStr != null)
        {
            if (severityStr.equalsIgnoreCase(SIGNIFICANT)) {
                tivoliEquivalent = SIGNIFICANT_I;   // 1
            }
            else if (severityStr.equalsIgnoreCase(HARMLESS)) {
                tivoliEquivalent = HARMLESS_I;      // 0
            }
            else if (severityStr.equalsIgnoreCase(WARNING)) {
                tivoliEquivalent = WARNING_I;       // 2
            }
            else if (severityStr.equalsIgnoreCase(MINOR)) {
                tivoliEquivalent = MINOR_I;         // 3
            }
            else if (severityStr.equalsIgnoreCase(MAJOR)) {
                tivoliEquivalent = MAJOR_I;         // 4
            }
            else if (severityStr.equalsIgnoreCase(CRITICAL)) {
                tivoliEquivalent = CRITICAL_I;      // 5
            }
            else if (severityStr.equalsIgnoreCase(FATAL)) {
                tivoliEquivalent = FATAL_I;         // 6
            }
        }

        return tivoliEquivalent;
    }

    public int getTivoliEquivalent( Level level )
    {
        // Any level other than the five listed reports SIGNIFICANT.
        int l = level.toInt();
        switch (l)
        {
            case Level.DEBUG_INT:  return DEBUG_MAP;
            case Level.INFO_INT:   return INFO_MAP;
            case Level.WARN_INT:   return WARN_MAP;
            case Level.ERROR_INT:  return ERROR_MAP;
            case Level.FATAL_INT:  return FATAL_MAP;
            default:               return SIGNIFICANT_I;
        }
    }

    /**
     * Strip the whitespace from string
     */
    private static String stripWhitespace(String input)
    {
        StringBuffer output = new StringBuffer();
        char[] chars = input.trim().toCharArray();

        for (int i = 0; i < chars.length; i++)
            if (!Character.isWhitespace(chars[i]))
                output.append(chars[i]);

        return output.toString();
    }

    /**
     * Layout is process[pid]: version severity metaProject/project/projectVersion eventId
     * :user[pid]description. With all defaults, no pid and the message "[42] Disk full", the line
     * is "logapi[12345]: DB_2  1 42 : Disk full". A null event gives an empty string.
     */
    public String format(LoggingEvent event) {
        StringBuffer sbuf = new StringBuffer(BUF_SIZE);

        if (event != null)
        {
            if (processName != null)
            {
                sbuf.append(processName);
            }
            else
            {
                sbuf.append("logapi");    // set to default value if processname is null
            }

            // append pid
            if (pid != null)
            {
                sbuf.append("[" + pid + "]" + COLON);
            }
            else
            {
                sbuf.append("[" + DUMMY_EVENT_ID + "]" + COLON);   // set to a default event id
            }

            if (logapiVersion != null)
            {
                sbuf.append(B_SPACE + logapiVersion);
            }
            else
            {
                sbuf.append(API_VERSION);      // default API version
            }

            // map the level into tivoli severity levels
            int tivoliEquivalent = getTivoliEquivalent(event.getLevel());
            sbuf.append(B_SPACE + tivoliEquivalent);

            // project and projectVersion are each prefixed with "/" even when metaProject is
            // absent.
            if (metaProject != null)
            {
                sbuf.append(B_SPACE + metaProject);
            }

            if (project != null)
            {
                sbuf.append(FORWARD_SLASH + project);
            }

            if (projectVersion != null)
            {
                sbuf.append(FORWARD_SLASH + projectVersion);
            }

            sbuf.append(B_SPACE);

            // if the description doesn't have an event id, add a dummy one so that
            // logapi can get the description correctly
            String message = event.getRenderedMessage();

            // remove trailing/leading spaces from description
            if (message != null)
                message = message.trim();
            else
                message = "";

            // logapi format is [eventid] EventDescription
            if (message.startsWith("["))
            {
                // Only a leading bracketed token counts as the event id. Without a closing
                // bracket, the dummy id is used and the whole message, bracket included, becomes
                // the description.
                int endPos = message.indexOf(']', 1);
                if (endPos != -1) {
                    sbuf.append(message.substring(1, endPos));
                    message = message.substring(endPos+1, message.length());
                }
                else {
                    sbuf.append(DUMMY_EVENT_ID);
                }
            }
            else
            {
                sbuf.append(DUMMY_EVENT_ID);
            }

            // append the description  - limit the string to 255 chars
            sbuf.append(B_SPACE);
            sbuf.append(COLON);

            // append userID if allowed
            if (getUserPrinting())
            {
                sbuf.append(userID);
            }

            // append processID if allowed
            if (getPidPrinting() && pid != null)
            {
                // Unlike the header, nothing is written here when pid is null.
                sbuf.append("[" + pid + "]");
            }

            // if message length exceeds max size truncate it
            if (message.length() > BUF_SIZE-1) {
                message = message.substring(0, BUF_SIZE-1);
            }
            sbuf.append(message);
            sbuf.append(LINE_SEP);
        }

        return sbuf.toString();
    }
}
