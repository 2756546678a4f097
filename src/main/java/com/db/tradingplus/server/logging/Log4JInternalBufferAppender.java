/*
 * A log4j appender that keeps the most recent formatted log lines in memory. Each event is
 * formatted into a private StringWriter, taken out as text and cleared, then added to a list. The
 * list is trimmed from its oldest end to logHistorySize entries. getLogHistory returns the lines
 * as an array, oldest first. Every public member synchronizes on the appender.
 */
package com.db.tradingplus.server.logging;

import java.io.StringWriter;
import java.util.LinkedList;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Used for maintaining a buffer of the most recently logged messages
 * which can later be used by the LoggingAdmin class.
 */
public class Log4JInternalBufferAppender extends WriterAppender {

  private int logHistorySize = 500;

  private StringWriter sw;

  private LinkedList buffer;
  

  public Log4JInternalBufferAppender() {
    super();

    buffer = new LinkedList();
    sw = new StringWriter();
    setWriter(sw);
    setLayout(new PatternLayout("%d{HH:mm:ss,SSS zzz} %5p - %m [%x] [%c{2}] [%t]%n"));
  }

  public synchronized int getLogHistorySize() {
    return logHistorySize;
  }

  public synchronized void setLogHistorySize(int logHistorySize) {
    // Zero and negative sizes are rejected, so the buffer always keeps at least one line.
    if (logHistorySize <= 0) {
      throw new IllegalArgumentException("buffer size must be grater than zero");
    }
    this.logHistorySize = logHistorySize;
  }

  synchronized public void append(LoggingEvent event) {
    // Only the buffer named "*" drops INFO and DEBUG events from the archive.rates, archive.orders
    // and archive.tradingpower loggers; other buffers, and higher levels, keep them.
    if (name.equals(Log4JLogFactory.ALL_MESSAGES_BUFFER_NAME) && (event.getLoggerName().startsWith("archive.rates") ||
         event.getLoggerName().startsWith("archive.orders") ||
         event.getLoggerName().startsWith("archive.tradingpower")) &&
        (event.getLevel() == Level.INFO || event.getLevel() == Level.DEBUG)) {
      return;
    }

    super.append(event);
    String message = sw.getBuffer().toString();
    // The writer is cleared so that the next event's text is not prefixed with this one.
    sw.getBuffer().setLength(0);
    buffer.addLast(message);

    if (buffer.size() > logHistorySize) {
      // Several lines can be removed at once, so a lower size takes effect on the next append:
      // with 500 lines stored and the size set to 100, the next append gives 501 lines and 401 are
      // removed.
      for (int i = buffer.size() - logHistorySize; i > 0; i--) {
        buffer.removeFirst();
      }
    }
  }

  public synchronized String[] getLogHistory() {
    return (String[])buffer.toArray(new String[buffer.size()]);
  }

}
