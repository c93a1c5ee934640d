package com.sellenia.net.util;

import com.sellenia.activity.ConcurrentWorker;

/**
 * Interface that specifies the role for a protocol worker.
 * 
 */
public interface ProtocolWorker extends ConcurrentWorker {

    /**
     * The role name of the Protocol worker.
     */
    String ROLE_PROTOCOL = ProtocolWorker.class.getName();
}
