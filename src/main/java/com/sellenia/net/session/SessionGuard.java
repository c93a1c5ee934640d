package com.sellenia.net.session;

/**
 * The object implementing this interface should guard sessions
 * and logically divide their usage to two steps: request phase
 * and result phase. A session can be closed while in the request
 * phase. When in the result phase, the session should be kept
 * open until the result phase completes and only then closed.
 */
public interface SessionGuard {

	/**
	 * A ChannelSession implementation will call this method
	 * when it may be ready to close. 
	 * @param session Session to be closed.
	 * @param closeAction Action to be executed when the session is
	 * ready to close.
	 */
	public void callWhenReadyToClose(ChannelSession session, Runnable closeAction);

}
