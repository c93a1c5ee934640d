package com.sellenia.synchronize;

import java.util.ArrayList;

/**
 * Counts the nested synchronized blocks; when the outermost block ends, the
 * waiting targets are called back once and forgotten.
 */
public class DefaultSynchronizer implements Synchronizer
{
    private int level = 0;
    private ArrayList targets = new ArrayList();

    public synchronized void beginSynchronizedBlock()
    {
        level++;
    }

    public void endSynchronizedBlock()
    {
        Object[] ended;
        synchronized (this) {
            if (--level > 0)
                return;
            ended = targets.toArray();
            targets.clear();
        }
        for (int i = 0; i < ended.length; i++)
            ((Synchronized) ended[i]).synchronizedBlockEnded(this, 0);
    }

    public synchronized boolean notifyWhenOutermostBlockEnds(Synchronized target)
    {
        if (level == 0)
            return false;
        targets.add(target);
        return true;
    }
}
