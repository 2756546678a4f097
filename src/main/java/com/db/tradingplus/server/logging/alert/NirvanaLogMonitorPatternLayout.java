/*
 * A pattern layout that puts a fixed prefix, given at construction, in front of each event's usual
 * pattern-formatted text.
 */
package com.db.tradingplus.server.logging.alert;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class NirvanaLogMonitorPatternLayout extends PatternLayout {
    /**
     * This class just concatenates a prefix + message
     */

    private String messagePrefix;

    public NirvanaLogMonitorPatternLayout(String pattern,String messagePrefix){
	super(pattern);
	this.messagePrefix = messagePrefix;
    }

    public String format(LoggingEvent event) {
	StringBuffer topicAndMessage = new StringBuffer();
	topicAndMessage.append(messagePrefix);
	// If the prefix is null, the text "null" is prepended.
	topicAndMessage.append(super.format(event));
	return topicAndMessage.toString();
    }
}
