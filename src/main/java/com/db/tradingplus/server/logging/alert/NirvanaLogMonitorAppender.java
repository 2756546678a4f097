package com.db.tradingplus.server.logging.alert;

import com.db.tradingplus.common.comms.CommsException;
import com.db.tradingplus.server.comms.nirvana.TopicPublisher;
import com.zalvavio.nirvana.client.nEventProperties;

import java.util.Hashtable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class NirvanaLogMonitorAppender extends AppenderSkeleton {
    /**
     * This class is used to send all log messages configured for nirvana log to a
     * nirvana broker. Topic publishers are held in a map keyed by level.
     * All level strings are in upper case.
     * The publisher is looked up from the event log level and called to send
     * the message to subscriber.
     * <p/>
     */

    private Hashtable topicPublishers;
    private final static String L_STRING = "L";
    private final static String T_STRING = "T";
    private final static String M_STRING = "M";

    public NirvanaLogMonitorAppender(){
	super();
    }  

    /**
     * Keys are upper-case level names such as "ERROR". Events at a level with no publisher are
     * reported on stderr and dropped.
     */
    public NirvanaLogMonitorAppender(Hashtable logMonitorTopicPublishers){
	super();
	topicPublishers = logMonitorTopicPublishers;
    }    
    
    public void append(LoggingEvent loggingEvent){
	// Skips events from a logger named after this class, so logging done while publishing cannot
	// loop back into this appender.
	if (loggingEvent.getLoggerName().equals(this.getClass().getName())){ return; }
	try{
	    String level = loggingEvent.getLevel().toString().toUpperCase();
	    if(topicPublishers.containsKey(level)){
		nEventProperties properties = new nEventProperties();
		properties.put(L_STRING, loggingEvent.getLoggerName());
		properties.put(T_STRING, loggingEvent.timeStamp);		
		StringBuffer sb = new StringBuffer(this.getLayout().format(loggingEvent));
		// Stack trace lines are added here only when the layout leaves them out.
		if (layout.ignoresThrowable()) {
		    String[] s = loggingEvent.getThrowableStrRep();
		    if (s != null) {
			int len = s.length;
			for (int i = 0; i < len; i++) {
			    sb.append(s[i]);
			    sb.append(Layout.LINE_SEP);
			}
		    }			 
		}		
		properties.put(M_STRING, sb.toString());		
		TopicPublisher logMonitorTopicPub = (TopicPublisher)topicPublishers.get(level);
		// Sends a null byte payload, with the logger name under L, the timestamp under T and the
		// formatted text under M.
		logMonitorTopicPub.sendByteArray(null, properties);		
	    }else{
		System.err.println("No nirvana log monitor set up for  this level:" + level);
	    }
	}catch (CommsException e){
	    // A failed publish is printed and the event is lost. Nothing is retried.
	    e.printStackTrace();
	}
    }

    public boolean requiresLayout(){
	return true;
    }	

    public void close(){
    }

    public void setLayout(Layout layout){	
	super.setLayout(layout);
    }

    protected void setTopicPublishers(Hashtable topicPublishers){
	this.topicPublishers = topicPublishers;
    }

}
