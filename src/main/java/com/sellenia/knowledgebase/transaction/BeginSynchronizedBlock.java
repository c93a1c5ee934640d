/*
 * Notification operation that opens a block on the given synchronizer; EndSynchronizedBlock makes
 * the matching end call.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.synchronize.Synchronizer;

public class BeginSynchronizedBlock implements NotifyOperation
{
    private Synchronizer synchronizer;
    public BeginSynchronizedBlock(Synchronizer synchronizer)
    {
        this.synchronizer = synchronizer;
    }
    public void perform()
    {
        synchronizer.beginSynchronizedBlock();
    }
}
