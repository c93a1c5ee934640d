/*
 * Turns incoming UDP datagrams into queued parsing tasks run by the inherited executer. service
 * must run before start, because start uses the looked-up factory to get the server for
 * protocolName and registers this object as its packet handler; stop unregisters it. For each
 * packet the subclass supplies a fresh PacketParsing, which is initialized with the bytes, the
 * sender address and the arrival time, then passed to execute. Each parsing's hash code is a small
 * number assigned per sender address, so all tasks from one address share a hash.
 */
package com.sellenia.net.udp;

import com.sellenia.activity.AbstractExecuter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

public abstract class AbstractUDPPacketHandler extends AbstractExecuter
    implements UDPPacketHandler, Startable {
    private UDPServerFactory udpServerFactory;
    private UDPServer udpServer;
    /**
     * Maps each sender address to the number of distinct addresses seen before it; entries are
     * never removed.
     */
    private HashMap senderNumbers = new HashMap();
    protected String protocolName;

    protected AbstractUDPPacketHandler(String name, String protocolName) {
        super(name, true, true, 1);
        this.protocolName = protocolName;
    }

    public void service(ServiceManager manager) throws ServiceException {
        super.service(manager);
        udpServerFactory = (UDPServerFactory) manager.lookup(UDPServerFactory.ROLE);
    }

    public void start() throws Exception {
        super.start();
        // Uses the factory field set in service, so calling start before service fails here.
        udpServer = udpServerFactory.getUDPServer(protocolName);
        udpServer.setPacketHandler(this);
    }

    public void stop() {
        // With a null handler the default server keeps receiving but discards each packet.
        udpServer.setPacketHandler(null);
        super.stop();
    }

    public void handlePacket(byte[] packetData, InetSocketAddress sender) {
        PacketParsing parsing = createPacketParsing();
        // The arrival time is taken here, before the task is queued, not when it is later run.
        parsing.initialize(packetData, sender.getAddress(), System.currentTimeMillis());
        execute(parsing);
    }

    protected abstract PacketParsing createPacketParsing();

    /**
     * Numbers addresses in first-seen order, e.g. senders A, B, A get 0, 1, 0.
     */
    private int getSenderNumber(InetAddress sender) {
        Integer num = (Integer) senderNumbers.get(sender);
        if (num == null) {
            num = new Integer(senderNumbers.size());
            senderNumbers.put(sender, num);
        }
        return num.intValue();
    }

    public abstract class PacketParsing extends Executable {
        protected byte[] data;
        protected InetAddress sender;
        protected long arriveTime;
        private int senderNum;

        public PacketParsing() {
            // Ties the task to the enclosing handler so execute can run it there.
            super(AbstractUDPPacketHandler.this);
        }

        protected void initialize(byte[] data, InetAddress sender, long arriveTime) {
            this.data = data;
            this.sender = sender;
            this.arriveTime = arriveTime;
            this.senderNum = getSenderNumber(sender);
        }

        /**
         * Equal hashes for the same sender; equals is not overridden, so distinct tasks stay
         * unequal.
         */
        public int hashCode() {
            return senderNum;
        }
    }
}
