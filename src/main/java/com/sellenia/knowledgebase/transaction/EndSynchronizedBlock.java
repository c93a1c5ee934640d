/*
 * Notification operation that closes a block on the given synchronizer, the counterpart of
 * BeginSynchronizedBlock's begin call.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.synchronize.Synchronizer;

public class EndSynchronizedBlock implements NotifyOperation
{
    private Synchronizer synchronizer;
    public EndSynchronizedBlock(Synchronizer synchronizer)
    {
        this.synchronizer = synchronizer;
    }
    public void perform()
    {
        synchronizer.endSynchronizedBlock();
    }
}
