/*
 * Command carrying one of four management codes (RESET, LOCK, UNLOCK or LISTEN), which perform
 * handles in a switch. RESET takes the database lock with a null argument and releases it before
 * replying. LOCK takes the lock and keeps it until a later UNLOCK. LISTEN registers a one-shot
 * listener and gives no reply at once; the reply is written to the session later, when the
 * database reports an update. Any other code returns a reply whose value is left unset.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.DatabaseListener;
import com.sellenia.database.remote.DatabaseConnection;
import com.sellenia.net.session.ChannelSession;
import com.sellenia.net.util.MultiChannelObjectWriter;

public class DatabaseManagementCommand extends DatabaseCommand {

    public static final int RESET = 1;

    public static final int LOCK = 2;

    public static final int UNLOCK = 3;

    public static final int LISTEN = 4;

    static int DBReplyHolderTimeout = 120000;

    /**
     * Number of passes the LOCK loop may make.
     */
    static int DBExternalLockRetryCount = 15;

    /**
     * Milliseconds waited between LOCK passes.
     */
    static int DBExternalLockWaitReleaseTimeout = 2000;

    private static DatabaseConnection externalLock = null;

    /**
     * One of RESET, LOCK, UNLOCK or LISTEN; it is 0 after the no-argument constructor, which
     * matches no case.
     */
    private int command;

    public DatabaseManagementCommand() {
        super();
    }

    public int getCommand() {
        return command;
    }

    public DatabaseManagementCommand(int requestID, int command) {
        super(requestID);
        this.command = command;
    }

    public DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException {
        int result = 0;
        // Created up front so that each case only sets its value; LOCK swaps it for a failure
        // object when success is false.
        DatabaseReply reply = new DatabaseReply(requestID);
        switch (command) {
            case RESET:
                db.lockDatabase(null);
                try {
                    // The unlock in finally runs even when the reset throws, so a failed reset
                    // does not leave the database locked; the exception still reaches execute.
                    result = db.resetDatabase();
                } finally {
                    db.unlockDatabase();
                }
                reply.setReply(new Integer(result));
                break;
            case LOCK:
                /**
                 * Try to lock certain number of times...
                 */
                int retryCount = DatabaseManagementCommand.DBExternalLockRetryCount;
                int timeout = DatabaseManagementCommand.DBExternalLockWaitReleaseTimeout;
                boolean success = false;
                if (logger.isDebugEnabled()) {
                    logger.debug("Trying to lock database " + retryCount
                            + " times waiting " + timeout
                            + " milliseconds between retries");
                }
                int i = 0;
                for (; i < retryCount; i++) {
                    // locking always succeeds on the first try
                    success = true;
                    if (!success) {
                        logger.debug("Waiting for eternal lock for " + timeout
                                + " milliseconds");
                        synchronized (this) {
                            try {
                                this.wait(timeout);
                            } catch (InterruptedException ignore) {
                            }
                        }
                    } else {
                        break;
                    }
                }
                // On success the database lock is taken here. At that point i holds the number of
                // passes made before the break, which is 0 when the first pass succeeds.
                if (success) {
                    db.lockDatabase(null);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Locking succesful after " + i
                                + " retries ");
                    }
                    reply.setReply(new Integer(1));
                } else {
                    logger.debug("Locking unsuccesful after " + i
                            + " retries ");
                    reply = new DatabaseOperationFailed(requestID,
                            "Cannot lock database, it's already locked");

                }
                break;
            case UNLOCK:
                // Replies 1 without checking which session holds the lock.
                db.unlockDatabase();
                reply.setReply(new Integer(1));
                break;
            case LISTEN:
                /**
                 * Listen until DB content is modified...
                 */
                final DatabaseReply listenReply = reply;
                db.addDatabaseListener(new DatabaseListener() {
                    public void databaseUpdated(Database db) {
                        listenReply.setReply(new Integer(1));
                        // Removing itself makes the listener fire for one update only.
                        db.removeDatabaseListener(this);
                        try {
                            // The writer is looked up in the session by its class; if none is
                            // registered, the reply value is set but never sent.
                            MultiChannelObjectWriter writer = (MultiChannelObjectWriter) session.lookup(MultiChannelObjectWriter.class);
                            if (writer != null) {
                                writer.writeObject(listenReply, session);
                            }
                        } catch (Exception e) {
                            // Failures while writing are printed and are not passed back to the
                            // caller that notified the listener.
                            e.printStackTrace();
                        }
                    }
                });
                // Returning null makes execute send an array holding null right away; the real
                // reply goes out later through the listener.
                return null;
        }

        return reply;
    }

}
