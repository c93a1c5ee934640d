package com.sellenia.net.protocol;

import com.sellenia.net.session.ChannelSession;

import java.nio.channels.WritableByteChannel;

/**
 * A plugin to the protocol engine that is able to create channels
 * to which received and sent data should be written. The sniffer is
 * looked up from the service manager with role
 * <tt>ProtocolSniffer.ROLE</tt>, if such a service is present.
 */
public interface ProtocolSniffer {

	/**
	 * Role key. ProtocolCommandExecuter.Factory looks it up only if the manager has it, so the
	 * engine runs without a sniffer. Both methods are called once per session when the executer is
	 * initialized.
	 */
	public static final String ROLE = ProtocolSniffer.class.getName();
	
	/**
	 * Create a channel which will be written to anything that has been
	 * received from the channel session. Return <tt>null</tt> if no 
	 * input sniffer is needed for this session.
	 * 
	 * @param sess Session that will be sniffed.
	 * @return Channel into which the data will be written.
	 */
	WritableByteChannel createInputSniffer(ChannelSession sess);

	/**
	 * Create a channel which will be written to anything that has been
	 * sent to the channel session. Return <tt>null</tt> if no 
	 * output sniffer is needed for this session.
	 * 
	 * @param sess Session that will be sniffed.
	 * @return Channel into which the data will be written.
	 */
	WritableByteChannel createOutputSniffer(ChannelSession sess);

}
