/*
 * Adds a request/response command channel over a single custom characteristic: commands are
 * written to it and replies arrive as notifications from it. postCommand() stamps a 10-bit command
 * id into the first two message bytes, wraps the message in a Command and sends it; each Command
 * tracks its own retries, expected reply count and timeouts on its own Scheduler and stays in
 * mPendingCommands until it finishes. Incoming notifications are matched to a pending command by
 * those first two bytes. On close all pending commands are cancelled and the notification listener
 * is detached.
 */
package com.sollavia.bledevices2;

import com.sollavia.blebase.BleCharacteristic;
import com.sollavia.blebase.BleConnector;
import com.sollavia.blebase.BleDescriptor;
import com.sollavia.blebase.BleService;
import com.sollavia.blebase.BleUUID;
import com.sollavia.blebase.BleUtil;
import com.sollavia.logging.EchoLogSink;
import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;
import com.sollavia.logging.util.LogUtil;
import com.sollavia.scheduling.Scheduler;
import com.sollavia.stdresult.Result;
import com.sollavia.stdresult.ResultListener;

import java.util.LinkedList;
import java.util.UUID;

public class BaseTransmitDevice extends BaseBleDevice
{

    /**
     * Holds the raw reply bytes; a ResponseFactory can return a subclass that decodes them.
     */
    public static class CommandResponse
    {
        public final byte[] msg;

        public CommandResponse(byte[] msg)
        {
            this.msg = msg;
        }

    }

    /**
     * Called once for each reply a command accepts; commands expecting no replies never call it,
     * which is why postCommandNoResponse passes null.
     */
    public static interface ResponseFactory<ResponseType extends CommandResponse>
    {
        public ResponseType newInstance(byte[] response);
    }

    public static class CommandException extends Exception
    {
    }

    public static class CancelException extends CommandException
    {
    }

    public static class MaxRetriesReachedException extends CommandException
    {
    }

    /**
     * Holds the number of replies still missing when the wait between replies of a multi-reply
     * command ran out.
     */
    public static class ResponseTimeoutException extends CommandException
    {
        public final int remainingResponses;

        public ResponseTimeoutException(int remainingResponses)
        {
            this.remainingResponses = remainingResponses;
        }

        @Override
        public String toString()
        {
            return super.toString() + ": " + remainingResponses + " remaining response(s)";
        }

    }

    public static class NotConnectedException extends CommandException
    {
    }

    public static class CommandResult<ResponseType extends CommandResponse>
            extends Result<ResponseType, CommandException>
    {

        /**
         * Success with no response object, used when a no-reply command's write completes.
         */
        public CommandResult()
        {
            super(null, null);
        }

        public CommandResult(ResponseType response)
        {
            super(response, null);
        }

        public CommandResult(CommandException failureResult)
        {
            super(null, failureResult);
        }

    }

    public static final int LOG_COMMAND = 0x00000100;

    private static final UUID UUID_SERVICE_TRANSMIT = UUID.fromString("516D8CF4-3DF1-4813-ABCD-7DFC8B9E4A5F");
    private static final UUID UUID_CHAR_TRANSMIT_MESSAGE = UUID.fromString("1ADF2F95-39B2-4D9E-B0A2-5339F7A3B848");

    /**
     * Grows by one per posted command; only its low 10 bits reach the message, so ids repeat every
     * 1024 commands.
     */
    private short mCurCommandId;
    /**
     * Commands that have been sent and have not finished, in send order; replies go to the first
     * match.
     */
    private LinkedList<Command> mPendingCommands;

    private BleService mServiceTransmit;
    private BleCharacteristic mCharMessage;

    public BaseTransmitDevice(BleConnector bleConnector, LogSink log, String logTag)
    {
        super(bleConnector, log, logTag);
        mPendingCommands = new LinkedList<Command>();
    }

    @Override
    protected void onInitialSetup()
    {
        // Device-info setup runs before the transmit service lookup.
        super.onInitialSetup();
        mServiceTransmit = mBleConnector.findService(UUID_SERVICE_TRANSMIT);
        if (mServiceTransmit == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_SERVICE_TRANSMIT, "Transmit")));
            return;
        }
        mCharMessage = mServiceTransmit.findCharacteristic(UUID_CHAR_TRANSMIT_MESSAGE);
        if (mCharMessage == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_TRANSMIT_MESSAGE, "Message")));
            return;
        }
        // The value listener is attached before the descriptor write below enables notifications.
        mBleConnector.attachCharValueListener(mCharMessage, mOnTransmitResponse);
        BleDescriptor dCCFGMessage = mCharMessage.findDescriptor(BleUUID.UUID_DESCRIPTOR_CCFG);
        if (dCCFGMessage == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_TRANSMIT_MESSAGE, "Message CCFG descriptor")));
            return;
        }
        // Writes 0x0001 (little-endian) to the Client Characteristic Configuration descriptor,
        // which enables notifications; only a failure is acted on.
        mBleConnector.write(dCCFGMessage, new byte[] { 0x01, 0x00 }, new ResultListener<BleConnector.OperationResult>()
        {
            @Override
            public void onResult(BleConnector.OperationResult result)
            {
                if (result.isFailure())
                    doClose(new CloseResult(new OperationFailedCloseException(result.failureResult)));
            }
        });
    }

    @Override
    protected void onClose()
    {
        // Iterates over a copy because cancel() removes each command from mPendingCommands, which
        // would break a direct iteration.
        for (Object o : mPendingCommands.toArray())
            ((Command) o).cancel();
        mBleConnector.detachCharValueListener(mOnTransmitResponse);
        super.onClose();
    }

    public final BleConnector.OnCharValueListener mOnTransmitResponse = new BleConnector.OnCharValueListener()
    {
        @Override
        public void onCharValue(BleCharacteristic c, byte[] value)
        {
            // Notifications are ignored unless the device is CONNECTED, including during setup and
            // after close.
            if (!isConnected()) return;
            // The first two bytes carry the command id needed for matching.
            if (value == null || value.length < 2) return;
            // Only the first matching command gets the reply; the break also stops iteration after
            // onResponse() may have removed that command from the list.
            for (Command command : mPendingCommands)
                if (command.msg[0] == value[0] && command.msg[1] == value[1])
                {
                    command.onResponse(value);
                    break;
                }
        }
    };

    public <ResponseType extends CommandResponse> void postCommand(
            byte[] msg, int nbAttempts, int nbExpectedRsp, int firstRspTimeoutMs, int multiRspTimeoutMs,
            ResponseFactory<ResponseType> responseFactory, ResultListener<CommandResult<ResponseType>> listener)
    {
        // The listener is called at once with NotConnectedException; the message is left untouched
        // and no id is used.
        if (!isConnected())
        {
            if (listener != null)
                listener.onResult(new CommandResult<ResponseType>(new NotConnectedException()));
            return;
        }
        // The id's low 2 bits replace the top 2 bits of byte 0, keeping its low 6 bits, and bits
        // 2..9 replace byte 1: msg[0]=0x12 with id 5 gives msg[0]=0x52 and msg[1]=0x01. The
        // caller's array is changed in place.
        msg[0] = (byte) ((msg[0] & 0x3F) | (mCurCommandId << 6));
        msg[1] = (byte) ((mCurCommandId >> 2));
        mCurCommandId++;
        Command command = new Command<ResponseType>(
                msg, nbAttempts, nbExpectedRsp, firstRspTimeoutMs, multiRspTimeoutMs, responseFactory, listener);
        // send() registers the command as pending and makes the first attempt right away.
        command.send();
    }

    public <ResponseType extends CommandResponse> void postCommandSingleResponse(
            byte[] msg, int nbAttempts, int responseTimeoutMs,
            ResponseFactory<ResponseType> responseFactory, ResultListener<CommandResult<ResponseType>> listener)
    {
        // With one expected reply the command finishes on that reply, so no between-reply timer is
        // ever set and 0 is passed for it.
        postCommand(msg, nbAttempts, 1, responseTimeoutMs, 0, responseFactory, listener);
    }

    public void postCommandNoResponse(byte[] msg, int nbAttempts, int ackTimeoutMs,
                                      ResultListener<CommandResult<CommandResponse>> listener)
    {
        // No replies expected: success is reported as soon as a write completes, and ackTimeoutMs
        // is the delay before retrying a failed write.
        postCommand(msg, nbAttempts, 0, ackTimeoutMs, 0, null, listener);
    }

    private class Command<ResponseType extends CommandResponse>
    {

        public final byte[] msg;
        public final int nbAttempts;
        public final int nbExpectedRsp;
        public final int firstRspTimeoutMs;
        public final int multiRspTimeoutMs;
        public final ResponseFactory<ResponseType> responseFactory;
        public final ResultListener<CommandResult<ResponseType>> listener;

        /**
         * Holds this command's retry and timeout runnables; it is cleared with removeCallbacks()
         * on each reply and on finish.
         */
        private final Scheduler mScheduler;

        /**
         * Decremented before each write, so 0 means the write in flight is the last attempt.
         */
        private int mRemainingAttempts;
        /**
         * Compared with nbExpectedRsp in the write callback to tell whether replies have started.
         */
        private int mRemainingRsp;

        private boolean mSent;
        private boolean mFinished;

        private final Runnable mSendRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // With nbAttempts=2 and firstRspTimeoutMs=500: send (1 left), write ok, resend at
                // 500 ms (0 left), write ok, MaxRetriesReachedException at 1000 ms, unless a reply
                // arrives first and clears these timers.
                mRemainingAttempts--;
                mLog.write(LOG_COMMAND, new LogSource.OnWriteListener()
                {
                    @Override
                    public String onWrite()
                    {
                        return String.format(
                                "Command: TX [%s], %d attempt(s) left", BleUtil.getHex(Command.this.msg), mRemainingAttempts);
                    }
                });
                mBleConnector.writeCommand(mCharMessage, Command.this.msg, new ResultListener<BleConnector.OperationResult>()
                {
                    @Override
                    public void onResult(BleConnector.OperationResult result)
                    {
                        // A response, timeout or cancel may finish the command before this write
                        // completes; a first response may also come before it, and then the
                        // command only waits for the rest.
                        if (mFinished || mRemainingRsp < nbExpectedRsp) return; // finished, or replies began
                        // A successful write either finishes a no-reply command or waits
                        // firstRspTimeoutMs for a reply before resending or failing; a failed
                        // write is retried after the same delay, or fails at once on the last
                        // attempt.
                        if (result.isSuccess())
                            if (nbExpectedRsp == 0)
                                callListener(new CommandResult<ResponseType>(), true);
                            else if (mRemainingAttempts > 0)
                                mScheduler.postDelayed(mSendRunnable, firstRspTimeoutMs);
                            else
                                mScheduler.postDelayed(mTimeoutFailRunnable, firstRspTimeoutMs);
                        else if (mRemainingAttempts > 0)
                            mScheduler.postDelayed(mSendRunnable, firstRspTimeoutMs);
                        else
                            mTimeoutFailRunnable.run();
                    }
                });
            }
        };

        /**
         * Reports exhaustion both when the last attempt got no reply in time and when the last
         * write failed.
         */
        private final Runnable mTimeoutFailRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                callListener(new CommandResult<ResponseType>(new MaxRetriesReachedException()), true);
            }
        };

        public Command(byte[] msg, int nbAttempts, int nbExpectedRsp, int firstRspTimeoutMs, int multiRspTimeoutMs,
                       ResponseFactory<ResponseType> responseFactory, ResultListener<CommandResult<ResponseType>> listener)
        {
            if (nbAttempts < 1) throw new IllegalArgumentException("nbAttempts must be >= 1");
            if (nbExpectedRsp < 0) throw new IllegalArgumentException("nbExpectedRsp must be >= 0");
            if (firstRspTimeoutMs < 0) throw new IllegalArgumentException("firstRspTimeoutMs must be >= 0");
            if (multiRspTimeoutMs < 0) throw new IllegalArgumentException("multiRspTimeoutMs must be >= 0");
            this.msg = msg;
            this.nbAttempts = nbAttempts;
            this.nbExpectedRsp = nbExpectedRsp;
            this.firstRspTimeoutMs = firstRspTimeoutMs;
            this.multiRspTimeoutMs = multiRspTimeoutMs;
            this.responseFactory = responseFactory;
            this.listener = listener;
            // The scheduler logs to the device's sink under a tag with "Command" appended.
            mScheduler = new Scheduler(EchoLogSink.newInstance(mLog.sink, LogUtil.concatTags(mLog.tag, "Command")));
            mRemainingAttempts = nbAttempts;
            mRemainingRsp = nbExpectedRsp;
        }

        /**
         * With finish=false the listener gets an intermediate reply and the command stays pending,
         * so a multi-reply command calls its listener once per reply; finish=true removes it from
         * the pending list and clears its timers, and any later call is ignored.
         */
        private void callListener(CommandResult<ResponseType> result, boolean finish)
        {
            if (mFinished) return;
            if (finish)
            {
                mFinished = true;
                mPendingCommands.remove(this);
                mScheduler.removeCallbacks();
            }
            mLog.write(LOG_COMMAND, "Command[%02x%02x]: callback, result=%s",
                    msg[0], msg[1], result.toString());
            if (listener != null) listener.onResult(result);
        }

        private void send()
        {
            // A command can be sent only once; retries go through mSendRunnable, not send().
            if (mFinished) throw new IllegalStateException("Command already finished");
            if (mSent) throw new IllegalStateException("Command already sent");
            // Added before the first write so a reply arriving before the write completes can
            // still be matched.
            mPendingCommands.add(this);
            mSent = true;
            mSendRunnable.run();
        }

        public void onResponse(final byte[] rsp)
        {
            // Replies beyond the expected count are ignored.
            if (mRemainingRsp <= 0) return;
            mLog.write(LOG_COMMAND, new LogSource.OnWriteListener()
            {
                @Override
                public String onWrite()
                {
                    return String.format("Command: RX [%s]", BleUtil.getHex(rsp));
                }
            });
            mRemainingRsp--;
            // Any reply stops pending resends and timeouts; a new between-reply timeout is set
            // below if more replies are due.
            mScheduler.removeCallbacks();
            // With nbExpectedRsp=3, replies 1 and 2 reach the listener without finishing and each
            // starts a multiRspTimeoutMs wait; reply 3 finishes the command.
            callListener(new CommandResult<ResponseType>(responseFactory.newInstance(rsp)), mRemainingRsp == 0);
            if (mFinished)
                mLog.write(LOG_COMMAND, "Command[%02x%02x]: all responses received", msg[0], msg[1]);
            else
            {
                mLog.write(LOG_COMMAND, "Command[%02x%02x]: %d response(s) left", msg[0], msg[1], mRemainingRsp);
                // If the next reply does not come within multiRspTimeoutMs, the command finishes
                // with the count still missing.
                mScheduler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callListener(new CommandResult<ResponseType>(new ResponseTimeoutException(mRemainingRsp)), true);
                    }
                }, multiRspTimeoutMs);
            }
        }

        public void cancel()
        {
            // Cancelling a finished command does nothing; otherwise the listener receives
            // CancelException and the command is removed from the pending list.
            if (mFinished) return;
            mLog.write(LOG_COMMAND, "Command[%02x%02x]: cancel", msg[0], msg[1], mRemainingRsp);
            callListener(new CommandResult<ResponseType>(new CancelException()), true);
        }

    }

}
