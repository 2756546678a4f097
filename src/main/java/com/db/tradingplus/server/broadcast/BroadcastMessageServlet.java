/*
 * Stores a single process-wide broadcast message and answers each request with an HTML
 * confirmation page. GET and POST both go to the same handler, which overwrites the message with
 * the request's broadcastMessage parameter and then renders a page. The message is static, so it
 * is shared by every servlet instance and by outside callers of getBroadcastMessage. All reads and
 * writes synchronize on messageLock. Readers get the NO_BROAD_CAST_MESSAGE sentinel in place of a
 * null or empty value.
 */
package com.db.tradingplus.server.broadcast;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
  * This class allows a broadcast message to be set which will
  * display in the login page until it is cleared
  */
public class BroadcastMessageServlet extends HttpServlet{
  private static final long serialVersionUID = 1L;
  public static final String NO_BROAD_CAST_MESSAGE = "no_broad_cast_message";
  public static final String BROADCAST_MESSAGE_STRING = "broadcastMessage";
  public static final String WEB_SERVER_NAME_STRING = "serverName";

  /**
   * This may hold null or an empty string after a request that lacks the parameter; the getter
   * hides both as the sentinel.
   */
  private static String broadCastMessage = NO_BROAD_CAST_MESSAGE;

  private static Object messageLock = new Object();

  public static String getBroadcastMessage() {
    String returnString = null;
    synchronized (messageLock) {
      // Null and empty are both reported as the sentinel, so callers never see null; for example,
      // broadcastMessage="" reads back as "no_broad_cast_message".
      if (null != broadCastMessage && 
	  broadCastMessage.length() > 0 ) {
	returnString = broadCastMessage;
      }else{
	returnString = NO_BROAD_CAST_MESSAGE;
      }
    }
    return returnString;
  }
      
  private static void setBroadcastMessage(String broadcastMessage) 
  {
    synchronized(messageLock) {
      broadCastMessage = broadcastMessage;
    }
  }

  
  public void doGet(HttpServletRequest httpServletRequest, 		    
		    HttpServletResponse httpServletResponse)
    throws ServletException, IOException 
    {
      handler(httpServletRequest, httpServletResponse);
    }

  public void doPost(HttpServletRequest httpServletRequest, 
		     HttpServletResponse httpServletResponse )
    throws ServletException, IOException 
    {
      handler( httpServletRequest, httpServletResponse );
    }
  
  private void handler( HttpServletRequest request,
			HttpServletResponse response )
    throws ServletException, IOException
    {
      log("Got request to set message");
      // An absent parameter yields null, so any request without it clears the message.
      String broadcastMessage = request.getParameter(BROADCAST_MESSAGE_STRING);
      setBroadcastMessage(broadcastMessage);
      response.setContentType("text/html");
      ServletOutputStream out = response.getOutputStream();
      // The page is built from the getter's value rather than the raw parameter, so a null or
      // empty input takes the "Cleared" branch in getHTML.
      out.print(getHTML(getBroadcastMessage(),request.getParameter(WEB_SERVER_NAME_STRING)));
    }
    
  private String getHTML(String message, String host)
    {
      StringBuffer htmlBuff = new StringBuffer();
      htmlBuff.append("<HTML>\n");
      htmlBuff.append("<HEAD><TITLE>Broadcast Message</TITLE></HEAD>\n");
      htmlBuff.append("<STYLE> BODY, TABLE { font-family:arial,helvetica,sans-serif; font-size:12px; } </STYLE>");
      htmlBuff.append("<BODY>");
      // message is never null here because it comes from getBroadcastMessage; a request whose text
      // equals the sentinel is also shown as cleared.
      if(message.equals(NO_BROAD_CAST_MESSAGE))
	{
	  htmlBuff.append("Cleared broadcast message on:<B>").append(escapeHtml(host)).append("</B>\n");
	}
      else
	{
	  htmlBuff.append("<IMG SRC=\"images/Logo.gif\">");
	  htmlBuff.append("<BR/>Message <B>'");
	  // In this branch the host name ends up only inside an HTML comment, so it is not visible on
	  // the page.
	  htmlBuff.append(escapeHtml(message)).append("'</B> received <!-- on:<B>");
	  htmlBuff.append(escapeHtml(host)).append("</B> -->\n");
	}
      htmlBuff.append("</BODY>\n");
      htmlBuff.append("</HTML>");
      return(htmlBuff.toString());
    }

  // escapes request values before they are written into the page; null is passed through
  private static String escapeHtml(String text)
    {
      if (text == null)
	{
	  // A null host is returned unchanged, and StringBuffer.append writes it into the page as the
	  // text "null".
	  return null;
	}
      StringBuffer escaped = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++)
	{
	  char c = text.charAt(i);
	  // Characters are escaped one at a time; for example, a<b'c becomes a&lt;b&#39;c.
	  switch (c)
	    {
	    case '<': escaped.append("&lt;"); break;
	    case '>': escaped.append("&gt;"); break;
	    case '&': escaped.append("&amp;"); break;
	    case '"': escaped.append("&quot;"); break;
	    case '\'': escaped.append("&#39;"); break;
	    default: escaped.append(c);
	    }
	}
      return escaped.toString();
    }
}
