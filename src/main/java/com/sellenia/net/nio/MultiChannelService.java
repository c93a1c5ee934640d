package com.sellenia.net.nio;

/**
 *
 * <code>MultiChannelService</code>, a combination of a MultiChannelReader
 * and a MultiChannelWriter.
 * 
 */
public interface MultiChannelService extends MultiChannelReader, MultiChannelWriter
{
    /**
     * Single role under which both reading and writing are provided.
     */
    public static final String ROLE = MultiChannelService.class.getName();
}
