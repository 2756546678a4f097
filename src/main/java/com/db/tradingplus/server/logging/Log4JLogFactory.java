package com.db.tradingplus.server.logging;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelRangeFilter;

public class Log4JLogFactory extends LogFactory {
	
	/**
	 * Appender name of the buffer that receives all messages. The buffer appender checks this name
	 * to filter archive loggers.
	 */
	final static String ALL_MESSAGES_BUFFER_NAME = "*";
	
	/**
	 * Appender name of the buffer restricted to ERROR and FATAL by a level filter.
	 */
	final static String ERROR_BUFFER_NAME = "errors";

	private Object loggerNamesLock;
	
	//////////////////////////////////////////////////
	//
	// constructors
	//
	//////////////////////////////////////////////////
	
	public Log4JLogFactory() {
		super();
		
		loggerNamesLock = new Object();
	}
	
	//////////////////////////////////////////////////
	//
	// behaviour
	//
	//////////////////////////////////////////////////
	
	protected void initLogLevel(int logLevel) {
	}
	
    /**
     * @param name the name of the logger.
     * @return Log an instance of Log with the specified name.
     */
	public Log create(String name) {
		synchronized (loggerNamesLock) {
			return new Log4JLog(name);
		}
	}
	
    /**
     * @param clazz the name for the logger will be the name of the clazz.
     * @return Log an instance of Log with the specified class name.
     */
	public Log create(Class clazz) {
		return create(clazz.getName());
	}
	
    /**
     * @return the names of the loggers currently created.
     */
	public String[] listLoggers() {
		Vector v = new Vector();
		synchronized (loggerNamesLock) {
			for (Enumeration e = LogManager.getCurrentLoggers(); e.hasMoreElements();) {
				v.addElement(((Logger)e.nextElement()).getName());
			}
		}
		String[] result = (String[])v.toArray(new String[v.size()]);
		// Only loggers log4j has already created are listed, returned in sorted order.
		Arrays.sort(result);
		return result;
	}
	
    /**
     * Set the log level of the logger with the specified name.
     * @param name the name of the logger who's log level should be changed.
     * @param level the new log level for the logger specified.
     */
	public void setLoggerLevel(String name, int level) {
		create(name).setLevel(level);
	}
	
    /**
     * Set the log level of the logger with the specified name.
     * @param name the name of the logger who's log level should be changed.
     * @param level the new log level for the logger specified.
     */
	public void setLoggerLevel(String name, String level) {
		// Level.toLevel returns DEBUG for a name it does not recognise, so an unknown level string
		// also enables debug and sets the property below.
		Logger l = ((Log4JLog)create(name)).getLogger();
		l.setLevel(Level.toLevel(level));
          // Choosing DEBUG sets a JVM-wide system property. Setting another level later does not
          // remove it.
          if(Level.toLevel(level).equals(Level.DEBUG)){
	    System.setProperty("DEBUG_LOGGING_ENABLED", "true");
	}
	}
	
    /**
     * Returns the log level of the logger with the specified name, -1 when it is off.
     * @param name the name of the logger.
     */
	public int getLoggerLevel(String name) {
		// Checks from most to least verbose, so the first enabled level is the effective one,
		// including a level inherited from a parent logger.
		Logger l = ((Log4JLog)create(name)).getLogger();
		if (l.isEnabledFor(Level.DEBUG)) return 4;
		if (l.isEnabledFor(Level.INFO)) return 3;
		if (l.isEnabledFor(Level.WARN)) return 2;
		if (l.isEnabledFor(Level.ERROR)) return 1;
		if (l.isEnabledFor(Level.FATAL)) return 0;
		return -1;
	}
	
    /**
     * @return the last n log messages.
     */
	public String[] getLogHistory() {
		// The history, size and layout calls create the named buffer on first use if it is
		// missing.
		return getLogHistoryImpl(ALL_MESSAGES_BUFFER_NAME);
	}

	public int getLogHistorySize() {
		return getLogHistorySizeImpl(ALL_MESSAGES_BUFFER_NAME);
	}

	public void setLogHistorySize(int logHistorySize) {
		setLogHistorySizeImpl(ALL_MESSAGES_BUFFER_NAME, logHistorySize);
	}

	public void setLayoutPattern(String pattern) {
		setLayoutPatternImpl(ALL_MESSAGES_BUFFER_NAME, pattern);
	}
	
	public String[] getErrorLogHistory() {
		return getLogHistoryImpl(ERROR_BUFFER_NAME);
	}

	public int getErrorLogHistorySize() {
		return getLogHistorySizeImpl(ERROR_BUFFER_NAME);
	}

	public void setErrorLogHistorySize(int logHistorySize) {
		setLogHistorySizeImpl(ERROR_BUFFER_NAME, logHistorySize);
	}

	public void setErrorLayoutPattern(String pattern) {
		setLayoutPatternImpl(ERROR_BUFFER_NAME, pattern);
	}

	private String[] getLogHistoryImpl(String name) {
		return getLog4JInternalBufferAppender(name).getLogHistory();
	}

	private int getLogHistorySizeImpl(String name) {
		return getLog4JInternalBufferAppender(name).getLogHistorySize();
	}

	private void setLogHistorySizeImpl(String name, int logHistorySize) {
		getLog4JInternalBufferAppender(name).setLogHistorySize(logHistorySize);
	}

	private void setLayoutPatternImpl(String name, String pattern) {
		// Only later messages use the new layout. Entries already buffered keep their old format.
		getLog4JInternalBufferAppender(name).setLayout(new PatternLayout(pattern));
	}
	
    // finds the buffer appender with the given name on the root logger, creating it if absent
    private synchronized Log4JInternalBufferAppender getLog4JInternalBufferAppender(String name) {
	    // Searches only appenders attached directly to the root logger. The method is synchronized
	    // so two first calls cannot attach two appenders with the same name.
	    for (Enumeration e = Logger.getRootLogger().getAllAppenders(); e.hasMoreElements();) {
	        Appender appender = (Appender) e.nextElement();
	        if (appender instanceof Log4JInternalBufferAppender && name.equals(appender.getName())) {
	            return (Log4JInternalBufferAppender) appender;
	        }
	    }
	    // A buffer created here starts empty and holds nothing logged before this call.
	    Log4JInternalBufferAppender appender = new Log4JInternalBufferAppender();
	    appender.setName(name);
	    // Only the error buffer gets a level filter. The all-messages buffer accepts every level.
	    if (name.equals(ERROR_BUFFER_NAME)) {
	    	LevelRangeFilter filter = new LevelRangeFilter();
	    	filter.setLevelMin(Level.ERROR);
	    	filter.setLevelMax(Level.FATAL);
	    	appender.addFilter(filter);
	    }
	    addAppender(appender);
	    return appender;
	}
    
    public void addAppender(Appender appender) {
        Logger.getRootLogger().addAppender(appender);
    }
	
	/**
	 * The NDC stack is per thread, so push and pop must run on the same thread.
	 */
	protected void pushNestedDiagnosticContext(String message) {
        NDC.push(message);
	}
	
	protected void popNestedDiagnosticContext() {
		NDC.pop();
	}
	
	protected void removeNestedDiagnosticContext() {
		NDC.remove();
	}
	
	protected String peekNestedDiagnosticContext() {
		return NDC.peek();
	}
}
