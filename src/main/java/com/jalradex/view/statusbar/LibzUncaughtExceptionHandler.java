/*
 * Turns an exception that escapes a thread into one text entry: a java.sql.Timestamp, the thread
 * and the exception's toString, followed directly by the printed stack trace. Only the stack trace
 * is logged at error level, and the full entry goes to the callback when one is set; with no
 * callback the exception is only logged.
 */
package com.jalradex.view.statusbar;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibzUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	static Logger logger = LoggerFactory.getLogger( LibzUncaughtExceptionHandler.class );
	
	private UncaughtExceptionHandlerCallback mCallback;
	
	public LibzUncaughtExceptionHandler()
	{
		
	}
	
	@Override
	public void uncaughtException( Thread t, Throwable e )
	{
		StringBuilder stackTrace = new StringBuilder();
		stackTrace.append( new Timestamp( System.currentTimeMillis()) ).append( ", ").append(t ).append( " throws exception: ").append( e.toString());
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter( writer );
		// Printing into a StringWriter captures the full trace, including causes, as text instead
		// of writing it to standard error.
		e.printStackTrace( printWriter );
		printWriter.flush();
		
		stackTrace.append( writer.toString());
		logger.error( writer.toString());
		
		if ( mCallback != null )
		{
			mCallback.onUncaughtException( stackTrace );
		}
	}
	
	public void setCallback( UncaughtExceptionHandlerCallback callback )
	{
		mCallback = callback;
	}
	
	public interface UncaughtExceptionHandlerCallback
	{
		void onUncaughtException(StringBuilder stackTrace);
	}
}
