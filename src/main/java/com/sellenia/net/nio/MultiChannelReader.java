package com.sellenia.net.nio;

import com.sellenia.net.session.ChannelSession;

/**
 * Starts and stops reading per session; implementations are registered under one of the two roles
 * below.
 */
public interface MultiChannelReader 
{
  /** Role name for NON-BLOCKING Readers */
  String ROLE_NON_BLOCKING = MultiChannelReader.class.getName()+"/NON-BLOCKING"; 

  /** Role name for BLOCKING Readers */
  String ROLE_BLOCKING = MultiChannelReader.class.getName()+"/BLOCKING"; 

  void startReading( ChannelSession session );
  void stopReading( ChannelSession session );
  
}
