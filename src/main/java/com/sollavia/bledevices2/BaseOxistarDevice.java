/*
 * Drives a BLE device's command set and external flash from the host side: each postCmd method
 * builds a 20-byte frame with an opcode in byte 0 and little-endian arguments and hands it to the
 * inherited posting methods, and a nested response class's FACTORY decodes the reply bytes, also
 * little-endian, into typed fields. On top of these single commands sit multi-step operations:
 * counting the packets the flash holds (a group-by-group scan or a bisection over groups), reading
 * a packet range into a FlashData, and erasing then rewriting flash from a FlashData. Each step is
 * started from the previous command's callback rather than by blocking. Flash is addressed as 256
 * groups of 128 packets of 16 bytes, and the per-group written-packet bitmap is how the host
 * learns what the device holds. Three pending flags, one per operation kind, reject a second call
 * of the same kind until the first has reported.
 */
package com.sollavia.bledevices2;

import com.sollavia.blebase.BleConnector;
import com.sollavia.blebase.BleUtil;
import com.sollavia.logging.EchoLogSink;
import com.sollavia.logging.LogSink;
import com.sollavia.scheduling.Scheduler;
import com.sollavia.stdresult.Result;
import com.sollavia.stdresult.ResultListener;
import com.sollavia.stdresult.VoidResult;

import java.util.Arrays;

public class BaseOxistarDevice extends BaseTransmitDevice
{
    // Actions
    public static final int ACTION_STANDBY           = 0;
    public static final int ACTION_SOFTWARE_RESET    = 1;
    public static final int ACTION_SHUTDOWN          = 2;

    // LED colors
    public static final int LED_RED    = 0x01;
    /**
     * The colour values are distinct single bits (1, 2, 4, 8), so colours can be combined with |
     * into one mask; for example red|green gives 0x09.
     */
    public static final int LED_YELLOW = 0x02;
    public static final int LED_BLUE   = 0x04;
    public static final int LED_GREEN  = 0x08;

    // Log
    public static final byte LOG_START = 0x01;
    /**
     * postCmdSetLog places one of these two values in byte 2 of its command frame.
     */
    public static final byte LOG_STOP  = 0x02;

    // FLASH parameters
    public static final int PACKET_SIZE_BYTES  = 16;
    /**
     * A group is the unit of one written-packet bitmap: 128 packets need 16 bitmap bytes, which is
     * exactly bytes 4..19 of a frame.
     */
    public static final int NB_PACKETS_IN_GROUP= 128;
    public static final int NB_GROUPS          = 256;
    /**
     * 128 * 256 = 32768 packets, or 524288 bytes at 16 bytes each; every packet index fits in the
     * two little-endian bytes that the commands use for it.
     */
    public static final int NB_PACKETS         = NB_PACKETS_IN_GROUP * NB_GROUPS;

    public BaseOxistarDevice(BleConnector connector, LogSink sink, String name)
    {
        super(connector, sink, name);
    }

    /**
     * Decodes two unsigned-looking 32-bit little-endian values, the battery voltage from bytes
     * 2..5 and the second voltage from bytes 6..9.
     */
    static public class ReadBatteryVoltageResponse extends CommandResponse
    {
        public final int battVoltageMv;
        public final int pgoodVoltageMv;

        public ReadBatteryVoltageResponse(byte[] bytes)
        {
            super(bytes);

            // Each byte is masked with 0xff before shifting so that a byte of 0x80 or more does
            // not sign-extend into the higher bits; for example bytes 10 0E 00 00 (hex) give
            // 0x0E10 = 3600.
            this.battVoltageMv = (bytes[2] & 0xff) | ((bytes[3] & 0xff) << 8) | ((bytes[4] & 0xff) << 16) | ((bytes[5] & 0xff) << 24);
            this.pgoodVoltageMv= (bytes[6] & 0xff) | ((bytes[7] & 0xff) << 8) | ((bytes[8] & 0xff) << 16) | ((bytes[9] & 0xff) << 24);
        }

        /**
         * The posting methods take a factory rather than a class so they can build this typed
         * response from raw reply bytes; every response class below follows the same pattern.
         */
        static public final ResponseFactory<ReadBatteryVoltageResponse> FACTORY = new ResponseFactory<ReadBatteryVoltageResponse>()
        {
            @Override
            public ReadBatteryVoltageResponse newInstance(byte[] bytes)
            {
                return new ReadBatteryVoltageResponse(bytes);
            }
        };
    }

    /**
     * Reply layout: mode in byte 2, battery percentage in byte 3, the transmit flag in byte 4 (any
     * non-zero value counts as true), two 32-bit little-endian counters in bytes 5..8 and 9..12,
     * and the power mode in byte 13.
     */
    static public class GetDeviceStateResponse extends CommandResponse
    {
        public final int     mode;
        public final int     battPercentage;
        public final boolean inTransmit;

        public final int     logLengthBytes;
        public final int     noFingerCnt;
        public final int     powerMode;

        public GetDeviceStateResponse(byte[] bytes)
        {
            super(bytes);

            this.mode = bytes[2] & 0xff;
            this.battPercentage = bytes[3] & 0xff;
            this.inTransmit = bytes[4] != 0;

            // A 32-bit result is held in a signed int, so a value with the top bit set in byte 8
            // comes out negative.
            this.logLengthBytes = (bytes[5] & 0xff) | ((bytes[6] & 0xff) << 8) | ((bytes[7] & 0xff) << 16) | ((bytes[8] & 0xff) << 24);
            this.noFingerCnt    = (bytes[9] & 0xff) | ((bytes[10] & 0xff) << 8) | ((bytes[11] & 0xff) << 16) | ((bytes[12] & 0xff) << 24);
            this.powerMode = bytes[13] & 0xff;
        }

        static public final ResponseFactory<GetDeviceStateResponse> FACTORY = new ResponseFactory<GetDeviceStateResponse>()
        {
            @Override
            public GetDeviceStateResponse newInstance(byte[] bytes)
            {
                return new GetDeviceStateResponse(bytes);
            }
        };
    }

    /**
     * Only byte 2 is read, as an unsigned status value from 0 to 255.
     */
    static public class StartTransmitResponse extends CommandResponse
    {
        public final int status;

        public StartTransmitResponse(byte[] bytes)
        {
            super(bytes);

            this.status = bytes[2] & 0xff;
        }

        static public final ResponseFactory<StartTransmitResponse> FACTORY = new ResponseFactory<StartTransmitResponse>()
        {
            @Override
            public StartTransmitResponse newInstance(byte[] bytes)
            {
                return new StartTransmitResponse(bytes);
            }
        };
    }

    static public class ReadInfoResponse extends CommandResponse
    {
        public final int       status;
        public final byte[]    data;

        public ReadInfoResponse(byte[] bytes)
        {
            super(bytes);

            this.status = bytes[2] & 0xff;
            // Byte 3 is skipped and bytes 4..19 become the 16-byte payload; copyOfRange zero-fills
            // the tail if the reply is shorter than 20 bytes.
            this.data = Arrays.copyOfRange(bytes, 4, 20);
        }

        static public final ResponseFactory<ReadInfoResponse> FACTORY = new ResponseFactory<ReadInfoResponse>()
        {
            @Override
            public ReadInfoResponse newInstance(byte[] bytes)
            {
                return new ReadInfoResponse(bytes);
            }
        };
    }

    static public class EnterTestModeResponse extends CommandResponse
    {
        public final int status;

        public EnterTestModeResponse(byte[] bytes)
        {
            super(bytes);

            this.status = bytes[2] & 0xff;
        }

        static public final ResponseFactory<EnterTestModeResponse> FACTORY = new ResponseFactory<EnterTestModeResponse>()
        {
            @Override
            public EnterTestModeResponse newInstance(byte[] bytes)
            {
                return new EnterTestModeResponse(bytes);
            }
        };
    }

    /**
     * Decodes a test-mode result: a status byte, a 16-bit counter, two 32-bit sums and three
     * signed 16-bit accelerometer sums, all little-endian.
     */
    static public class GetTestResultResponse extends CommandResponse
    {
        public final int       status;
        public final int       adcRdyCnt;
        public final int       sumLedRed;
        public final int       sumLedIR;
        public final short     sumAccelX;
        public final short     sumAccelY;
        public final short     sumAccelZ;

        public GetTestResultResponse(byte[] bytes)
        {
            super(bytes);

            this.status   = bytes[2] & 0xff;
            // This 16-bit value is kept unsigned in an int, so bytes FF FF give 65535, while the
            // same bytes in the accelerometer fields below give -1 because of the cast to short.
            this.adcRdyCnt= (bytes[4] & 0xff) | ((bytes[5] & 0xff) << 8);
            this.sumLedRed= (bytes[6] & 0xff) | ((bytes[7] & 0xff) << 8) | ((bytes[8] & 0xff) << 16) | ((bytes[9] & 0xff) << 24);
            this.sumLedIR = (bytes[10] & 0xff) | ((bytes[11] & 0xff) << 8) | ((bytes[12] & 0xff) << 16) | ((bytes[13] & 0xff) << 24);
            this.sumAccelX= (short)((bytes[14] & 0xff) | ((bytes[15] & 0xff) << 8));
            this.sumAccelY= (short)((bytes[16] & 0xff) | ((bytes[17] & 0xff) << 8));
            this.sumAccelZ= (short)((bytes[18] & 0xff) | ((bytes[19] & 0xff) << 8));
        }

        static public final ResponseFactory<GetTestResultResponse> FACTORY = new ResponseFactory<GetTestResultResponse>()
        {
            @Override
            public GetTestResultResponse newInstance(byte[] bytes)
            {
                return new GetTestResultResponse(bytes);
            }
        };

        @Override
        public String toString()
        {
            return String.format("%s: status=%d adcRdyCnt=%d sumLedRed=%d sumLedIR=%d sumAccelX=%d sumAccelY=%d sumAccelZ=%d", super.toString(), status, adcRdyCnt, sumLedRed, sumLedIR, sumAccelX, sumAccelY, sumAccelZ);
        }
    }

    static public class WritePatternExtflashResponse extends CommandResponse
    {
        public final int status;

        public WritePatternExtflashResponse(byte[] bytes)
        {
            super(bytes);

            this.status = bytes[2] & 0xff;
        }

        static public final ResponseFactory<WritePatternExtflashResponse> FACTORY = new ResponseFactory<WritePatternExtflashResponse>()
        {
            @Override
            public WritePatternExtflashResponse newInstance(byte[] bytes)
            {
                return new WritePatternExtflashResponse(bytes);
            }
        };
    }

    static public class CheckCrcResponse extends CommandResponse
    {
        /**
         * The 32-bit value from bytes 2..5 is kept as a raw int and compared by callers, if at
         * all, as a bit pattern.
         */
        public final int crc;

        public CheckCrcResponse(byte[] bytes)
        {
            super(bytes);

            this.crc = (bytes[2] & 0xff) | ((bytes[3] & 0xff) << 8) | ((bytes[4] & 0xff) << 16) | ((bytes[5] & 0xff) << 24);
        }

        static public final ResponseFactory<CheckCrcResponse> FACTORY = new ResponseFactory<CheckCrcResponse>()
        {
            @Override
            public CheckCrcResponse newInstance(byte[] bytes)
            {
                return new CheckCrcResponse(bytes);
            }
        };
    }

    static public class SetLogResponse extends CommandResponse
    {
        public final int status;

        public SetLogResponse(byte[] bytes)
        {
            super(bytes);

            this.status = bytes[2] & 0xff;
        }

        static public final ResponseFactory<SetLogResponse> FACTORY = new ResponseFactory<SetLogResponse>()
        {
            @Override
            public SetLogResponse newInstance(byte[] bytes)
            {
                return new SetLogResponse(bytes);
            }
        };
    }

    /**
     * packetIndex is taken as an absolute flash packet index, not one relative to the group:
     * doReadFlash stores the payload straight into FlashData at this index.
     */
    static public class ReadGroupResponse extends CommandResponse
    {
        public final int    packetIndex;
        public final byte[] packetData;

        public ReadGroupResponse(byte[] bytes)
        {
            super(bytes);

            this.packetIndex = (bytes[2] & 0xff) | ((bytes[3] & 0xff) << 8);
            // The payload is exactly one packet, bytes 4..19.
            this.packetData = Arrays.copyOfRange(bytes, 4, 4 + PACKET_SIZE_BYTES);
        }

        static public final ResponseFactory<ReadGroupResponse> FACTORY = new ResponseFactory<ReadGroupResponse>()
        {
            @Override
            public ReadGroupResponse newInstance(byte[] bytes)
            {
                return new ReadGroupResponse(bytes);
            }
        };

        @Override
        public String toString()
        {
            return super.toString() + ": " + "packetIndex=" + packetIndex + " data=[" + BleUtil.getHex(packetData) + "]";
        }
    }

    static public class EraseFlashResponse extends CommandResponse
    {
        public final int status;

        public EraseFlashResponse(byte[] bytes)
        {
            super(bytes);

            this.status = bytes[2] & 0xff;
        }

        static public final ResponseFactory<EraseFlashResponse> FACTORY = new ResponseFactory<EraseFlashResponse>()
        {
            @Override
            public EraseFlashResponse newInstance(byte[] bytes)
            {
                return new EraseFlashResponse(bytes);
            }
        };
    }

    /**
     * Expands the 16-byte bitmap in bytes 4..19 into one boolean per packet of the group named in
     * bytes 2..3.
     */
    static public class GetWrittenPacketsResponse extends CommandResponse
    {
        public final int groupIndex;
        public final boolean[] packetWritten;

        public GetWrittenPacketsResponse(byte[] bytes)
        {
            super(bytes);

            this.groupIndex = (bytes[2] & 0xff) | ((bytes[3] & 0xff) << 8);

            this.packetWritten = new boolean[NB_PACKETS_IN_GROUP];

            // Packet i is bit (i & 7) of byte 4 + (i >> 3); for example packet 10 is bit 2 of byte
            // 5, and packet 127 is bit 7 of byte 19.
            for (int i = 0; i < NB_PACKETS_IN_GROUP; ++i)
                if ((bytes[4 + (i >> 3)] & (1 << (i & 0x07))) != 0)
                    this.packetWritten[i] = true;
        }

        static public final ResponseFactory<GetWrittenPacketsResponse> FACTORY = new ResponseFactory<GetWrittenPacketsResponse>()
        {
            @Override
            public GetWrittenPacketsResponse newInstance(byte[] bytes)
            {
                return new GetWrittenPacketsResponse(bytes);
            }
        };
    }

    /**
     * Every command is this same 20-byte frame with the opcode in byte 0 and a zero byte 1;
     * commands without arguments leave bytes 2..19 zero.
     */
    public void postCmdGetDeviceState(ResultListener<CommandResult<GetDeviceStateResponse>> listener)
    {
        postCommandSingleResponse(new byte[] {
                0x0a, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 1000, GetDeviceStateResponse.FACTORY, listener);
    }

    public void postCmdReadBatteryVoltage(ResultListener<CommandResult<ReadBatteryVoltageResponse>> listener)
    {
        postCommandSingleResponse(new byte[] {
                0x0b, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 1000, ReadBatteryVoltageResponse.FACTORY, listener);
    }

    /**
     * Only the low byte of transmitMode is sent, so a value of 256 goes out as 0.
     */
    public void postCmdStartTransmit(int transmitMode, ResultListener<CommandResult<StartTransmitResponse>> listener)
    {
        postCommandSingleResponse(new byte[] {
                0x09, 0x00,
                (byte)transmitMode,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 1000, StartTransmitResponse.FACTORY, listener);
    }

    /**
     * infoKey is sent as 16 bits little-endian in bytes 2..3; higher bits are dropped.
     */
    public void postCmdReadInfo(int infoKey, ResultListener<CommandResult<ReadInfoResponse>> listener)
    {
        postCommandSingleResponse(new byte[] {
                0x0d, 0x00,
                (byte)infoKey,        (byte)(infoKey >> 8),
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 1000, ReadInfoResponse.FACTORY, listener);
    }

    /**
     * The frame order is mode, then the low byte of ir, then red and imu as 16-bit little-endian
     * values; ir comes before red in the frame even though red comes first in the parameter list.
     */
    public void postCmdEnterTestMode(int mode, int red, int ir, int imu, ResultListener<CommandResult<EnterTestModeResponse>> listener)
    {
        postCommandSingleResponse(new byte[] {
                0x07, 0x00,
                (byte)mode, (byte)ir,
                (byte)red,  (byte)(red >> 8),
                (byte)imu,  (byte)(imu >> 8),
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 1000, EnterTestModeResponse.FACTORY, listener);
    }

    public void postCmdGetTestResult(ResultListener<CommandResult<GetTestResultResponse>> listener)
    {
        postCommandSingleResponse(new byte[] {
                0x08, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 1000, GetTestResultResponse.FACTORY, listener);
    }

    /**
     * pattern and nbRecords are each sent as 16-bit little-endian values in bytes 2..5.
     */
    public void postCmdWritePatternExtflash(int pattern, int nbRecords, ResultListener<CommandResult<WritePatternExtflashResponse>> listener)
    {
        postCommandSingleResponse(new byte[] {
                0x0c, 0x00,
                (byte)pattern, (byte)(pattern >> 8),
                (byte)nbRecords, (byte)(nbRecords >> 8),
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 1000, WritePatternExtflashResponse.FACTORY, listener);
    }

    /**
     * Same layout as the pattern write, with addr in bytes 2..3 and nbRecords in bytes 4..5, each
     * truncated to 16 bits.
     */
    public void postCmdCheckCrc(int addr, int nbRecords, ResultListener<CommandResult<CheckCrcResponse>> listener)
    {
        postCommandSingleResponse(new byte[] {
                0x06, 0x00,
                (byte)addr, (byte)(addr >> 8),
                (byte)nbRecords, (byte)(nbRecords >> 8),
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 1000, CheckCrcResponse.FACTORY, listener);
    }

    /**
     * Starts or stops device logging; the optional fingerprint fills bytes 4..19, and byte 3 is
     * left zero.
     */
    public void postCmdSetLog(boolean start, byte[] lastLogFingerprint, ResultListener<CommandResult<SetLogResponse>> listener)
    {
        byte[] cmd =
        {
            0x01, 0x00,
            start ? LOG_START : LOG_STOP,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        // A non-null fingerprint must hold at least 16 bytes, or arraycopy throws
        // IndexOutOfBoundsException; a null one leaves those bytes zero.
        if (lastLogFingerprint != null)
            System.arraycopy(lastLogFingerprint, 0, cmd, 4, PACKET_SIZE_BYTES);

        // This command passes 4000 where most commands here pass 1000.
        postCommandSingleResponse(cmd, 5, 4000, SetLogResponse.FACTORY, listener);
    }

    // One response is expected per requested packet
    public void postCmdReadGroup(int groupIndex, boolean[] packetIndices, ResultListener<CommandResult<ReadGroupResponse>> listener)
    {
        byte[] cmd =
        {
            0x03, 0x00,
            (byte)(groupIndex & 0xff),        (byte)((groupIndex >> 8) & 0xff),
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
            // Bytes 4..19: bitmap of packets, packet i at byte [4 + (i >> 3)], bit [i & 0x07]
            // 1 -> fetch, 0 -> skip
        };

        int nbCountedBits = 0;
        // Counts and sets the requested bits in one pass; for example requesting packets 0 and 9
        // sets bit 0 of byte 4 and bit 1 of byte 5, and gives a count of 2. packetIndices must
        // have at least 128 entries.
        for (int i = 0; i < NB_PACKETS_IN_GROUP; ++i) if (packetIndices[i]) { ++nbCountedBits; cmd[4 + (i >> 3)] |= (1 << (i & 0x07)); }

        // Unlike the single-response commands, this passes the number of requested packets so the
        // base can expect that many replies, each delivered to the listener separately; an empty
        // mask passes 0.
        postCommand(cmd, 5, nbCountedBits, 1000, 2000, ReadGroupResponse.FACTORY, listener);
    }

    // rsp sample is one simple status byte
    public void postCmdEraseFlash(ResultListener<CommandResult<EraseFlashResponse>> listener)
    {
        // Erasing is the first step of writeFlash, and it is given 4000 like postCmdSetLog.
        postCommandSingleResponse(new byte[] {
                0x02, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 4000, EraseFlashResponse.FACTORY, listener);
    }

    // rsp sample is bitmap, packet i at byte [4 + (i >> 3)], bit [i & 0x07]
    // 1 -> written, 0 -> not written
    public void postCmdGetWrittenPackets(int groupIndex, ResultListener<CommandResult<GetWrittenPacketsResponse>> listener)
    {
        // The reply's groupIndex is checked by every caller against the requested group before the
        // bitmap is trusted.
        postCommandSingleResponse(new byte[] {
                0x04, 0x00,
                (byte)(groupIndex & 0xff), (byte)((groupIndex >> 8) & 0xff),
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        }, 5, 1000, GetWrittenPacketsResponse.FACTORY, listener);
    }

    /**
     * Writes one 16-byte packet at an absolute index split into two little-endian bytes; the
     * listener gets a plain CommandResponse because no typed reply is decoded.
     */
    public void postCmdWritePacket(int packetIndex, byte[] data, ResultListener<CommandResult<CommandResponse>> listener)
    {
        byte[] cmd =
        {
            0x05, 0x00,
            (byte)(packetIndex & 0xff),       (byte)((packetIndex >> 8) & 0xff),
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        // data must hold at least 16 bytes; only the first 16 are sent.
        System.arraycopy(data, 0, cmd, 4, PACKET_SIZE_BYTES);

        // The write goes through postCommandNoResponse, so device-side success is confirmed later,
        // in WriteGroupRunnable, by re-reading the group's bitmap.
        postCommandNoResponse(cmd, 5, 1000, listener);
    }

    /**
     * Reads one packet by building a one-bit group mask; for example packet 300 becomes group 2
     * (300 / 128) with bit 44 (300 % 128) set.
     */
    public void readPacket(int packetIndex, ResultListener<CommandResult<ReadGroupResponse>> listener)
    {
        boolean[] patternMask = new boolean[BaseOxistarDevice.NB_PACKETS_IN_GROUP];
        patternMask[packetIndex % BaseOxistarDevice.NB_PACKETS_IN_GROUP] = true;
        postCmdReadGroup(packetIndex / BaseOxistarDevice.NB_PACKETS_IN_GROUP, patternMask, listener);
    }

    /**
     * Polled before each device query of the size and read operations; returning false stops the
     * operation and reports a cancel exception to the same listener.
     */
    public interface ContinueCommandListener
    {
        boolean continueCommand();
    }

    /**
     * Reported when an operation of the same kind is still pending.
     */
    public static class CommandPendingException extends CommandException {}
    /**
     * Reported when a bitmap reply names a different group from the one asked for.
     */
    public static class BadResponseException extends CommandException {}
    public class CommandCancelException extends CommandException {}

    /**
     * Scans without an upper limit other than the whole flash.
     */
    public void fetchFlashDataSizeLinear(int startPacketIndex, ResultListener<FlashPacketCountResult> listener)
    {
        fetchFlashDataSizeLinear(startPacketIndex, NB_PACKETS, listener);
    }

    /**
     * Rejects overlap with either size method through the shared pending flag, and answers at once
     * when the start is already at or past the limit. In that early answer the flag is never set,
     * so it has nothing to clear.
     */
    public void fetchFlashDataSizeLinear(int startPacketIndex, int maxPackets, ResultListener<FlashPacketCountResult> listener)
    {
        if (mFlashDataSizePending)
        {
            if (listener != null) listener.onResult(FlashPacketCountResult.failure(new CommandPendingException()));
            return;
        }

        if (startPacketIndex >= maxPackets)
        {
            if (listener != null) listener.onResult(FlashPacketCountResult.success(maxPackets));
            return;
        }

        mFlashDataSizePending = true;
        // The start packet is turned into its group, and the start index itself serves as the
        // count to report if that first group turns out to be empty.
        doFetchFlashDataSizeLinear(startPacketIndex, maxPackets, startPacketIndex / NB_PACKETS_IN_GROUP, listener);
    }

    /**
     * Lets one listener both receive the size result and answer the cancel poll.
     */
    public interface FetchFlashSizeContinueCommandListener extends ResultListener<FlashPacketCountResult>, ContinueCommandListener {}

    /**
     * Queries one group per step and follows its highest written bit rather than a leading run, so
     * gaps inside a group are counted as data. For example, from 0: group 0 ends at packet 127,
     * giving 128; group 1 ends at packet 39, giving 168; group 2 is empty, so 168 is reported.
     * Every terminal path clears mFlashDataSizePending before reporting.
     */
    private void doFetchFlashDataSizeLinear(final int previousPacketCount, final int maxPackets, final int groupIndex, final ResultListener<FlashPacketCountResult> listener)
    {
        // The instanceof test also rules out a null listener, so onResult can be called without
        // the null check used elsewhere.
        if ((listener instanceof ContinueCommandListener) && ((ContinueCommandListener)listener).continueCommand() == false)
        {
            mLog.write(0, "Command cancelled");
            mFlashDataSizePending = false;
            listener.onResult(FlashPacketCountResult.failure(new CancelException()));
            return;
        }

        mLog.write(0, "previousPacketCount = %d, groupIndex = %d", previousPacketCount, groupIndex);
        postCmdGetWrittenPackets(groupIndex, new ResultListener<CommandResult<GetWrittenPacketsResponse>>()
        {
            @Override
            public void onResult(CommandResult<GetWrittenPacketsResponse> result)
            {
                if (result.isSuccess())
                {
                    if (result.successResult.groupIndex == groupIndex)
                    {
                        int newPacketCount = -1;

                        // Scanning down from the top finds the last written packet; the count is
                        // one past its absolute index.
                        for (int i = NB_PACKETS_IN_GROUP - 1; i >= 0; --i)
                            if (result.successResult.packetWritten[i]) { newPacketCount = groupIndex * NB_PACKETS_IN_GROUP + i + 1; break; }

                        mLog.write(0, "newPacketCount = %d", newPacketCount);

                        if (newPacketCount != -1)
                        {
                            // 0xff is the last group (NB_GROUPS - 1), so there is no next group to
                            // query and the count is capped at maxPackets.
                            if (groupIndex != 0xff)
                            {
                                // Reaching maxPackets ends the scan early and reports maxPackets
                                // itself, even if this group holds packets beyond it.
                                if (newPacketCount < maxPackets)
                                    doFetchFlashDataSizeLinear(newPacketCount, maxPackets, groupIndex + 1, listener);
                                else
                                {
                                    mFlashDataSizePending = false;
                                    mLog.write(0, "exception = %d", previousPacketCount);
                                    if (listener != null) listener.onResult(FlashPacketCountResult.success(maxPackets));
                                }
                            }
                            else
                            {
                                mFlashDataSizePending = false;
                                mLog.write(0, "exception = %d", previousPacketCount);
                                if (listener != null) listener.onResult(FlashPacketCountResult.success(Math.min(maxPackets, newPacketCount)));
                            }
                        }
                        else
                        {
                            mFlashDataSizePending = false;
                            mLog.write(0, "exception = %d", previousPacketCount);
                            // An empty group means the data ended in an earlier group, so the
                            // count carried in from the previous step is the answer.
                            if (listener != null) listener.onResult(FlashPacketCountResult.success(previousPacketCount));
                        }
                    }
                    else
                    {
                        mFlashDataSizePending = false;
                        if (listener != null) listener.onResult(FlashPacketCountResult.failure(new BadResponseException()));
                    }
                }
                else
                {
                    mFlashDataSizePending = false;
                    if (listener != null) listener.onResult(FlashPacketCountResult.failure(result.failureResult));
                }
            }
        });
    }

    /**
     * Each flag blocks only a second call of its own kind, so a read, a write and a size count do
     * not block one another. Each is cleared on every terminal path before the listener is told.
     */
    private boolean mWriteFlashPending;
    private boolean mReadFlashPending;
    private boolean mFlashDataSizePending;

    /**
     * Internal callback for one group write: data is pulled per packet on demand, progress is
     * pushed per packet, and a single result ends the group.
     */
    private interface WriteGroupListener
    {
        void onResult(CommandResult<CommandResponse> result);

        byte[] onRequestPacketData(int packetIndex);
        void onPacketWritten();
    }

    /**
     * Shares the pending flag with the linear scan, and starts with every group (0..255) unknown.
     */
    public void fetchFlashDataSizeBisection(ResultListener<FlashPacketCountResult> listener)
    {
        if (mFlashDataSizePending)
        {
            if (listener != null) listener.onResult(FlashPacketCountResult.failure(new CommandPendingException()));
            return;
        }

        mFlashDataSizePending = true;
        doFetchFlashDataSizeBisection(0, NB_GROUPS - 1, listener);
    }

    /**
     * Assumes written packets form a contiguous prefix of flash and halves the range of unknown
     * groups each step by probing the middle group's leading run of written packets. For 300
     * written packets the probes are groups 127, 63, 31, 15, 7, 3 (all empty), then 1 (full), then
     * 2, whose 44 leading packets give 2 * 128 + 44 = 300.
     */
    private void doFetchFlashDataSizeBisection(final int firstUnknownGroupIndex, final int lastUnknownGroupIndex, final ResultListener<FlashPacketCountResult> listener)
    {
        if ((listener instanceof ContinueCommandListener) && ((ContinueCommandListener)listener).continueCommand() == false)
        {
            mLog.write(0, "Command cancelled");
            mFlashDataSizePending = false;
            listener.onResult(FlashPacketCountResult.failure(new CancelException()));
            return;
        }

        mLog.write(0, "firstUnknownGroupIndex=%d lastUnknownGroupIndex=%d", firstUnknownGroupIndex, lastUnknownGroupIndex);

        // The integer division rounds down, so when the range narrows to one or two groups the
        // probe is the first group, which is what the empty-group end test relies on.
        final int groupIndex = (firstUnknownGroupIndex + lastUnknownGroupIndex) / 2;

        postCmdGetWrittenPackets(groupIndex, new ResultListener<CommandResult<GetWrittenPacketsResponse>>()
        {
            @Override
            public void onResult(CommandResult<GetWrittenPacketsResponse> result)
            {
                if (result.isSuccess())
                {
                    if (result.successResult.groupIndex == groupIndex)
                    {
                        int relPacketCount = 0;

                        // Only the leading run counts: a group whose pattern is written,
                        // unwritten, written reports 1.
                        while (relPacketCount < NB_PACKETS_IN_GROUP)
                        {
                            if (result.successResult.packetWritten[relPacketCount] == false)
                                break;
                            ++relPacketCount;
                        }

                        mLog.write(0, "relPacketCount = %d", relPacketCount);

                        // An empty probe means the end lies below it; if nothing is below (it is
                        // the first unknown group), the data ends exactly at the start of this
                        // group, which gives 0 when group 0 is empty.
                        if (relPacketCount == 0)
                        {
                            if (groupIndex == firstUnknownGroupIndex) { mFlashDataSizePending = false; mLog.write(0, "Finished because group %d is empty", groupIndex); if (listener != null) listener.onResult(FlashPacketCountResult.success(groupIndex * NB_PACKETS_IN_GROUP + relPacketCount)); }
                            else doFetchFlashDataSizeBisection(firstUnknownGroupIndex, groupIndex - 1, listener);
                        }
                        else if (relPacketCount == NB_PACKETS_IN_GROUP)
                        {
                            if (groupIndex == lastUnknownGroupIndex) { mFlashDataSizePending = false; mLog.write(0, "Finished because group %d is full", groupIndex); if (listener != null) listener.onResult(FlashPacketCountResult.success((groupIndex + 1) * NB_PACKETS_IN_GROUP)); }
                            else doFetchFlashDataSizeBisection(groupIndex + 1, lastUnknownGroupIndex, listener);
                        }
                        else
                        {
                            mFlashDataSizePending = false; mLog.write(0, "Finished because group %d is partly full", groupIndex);
                            if (listener != null) listener.onResult(FlashPacketCountResult.success(groupIndex * NB_PACKETS_IN_GROUP + relPacketCount));
                        }
                    }
                    else
                    {
                        mFlashDataSizePending = false;
                        if (listener != null) listener.onResult(FlashPacketCountResult.failure(new BadResponseException()));
                    }
                }
                else
                {
                    mFlashDataSizePending = false;
                    if (listener != null) listener.onResult(FlashPacketCountResult.failure(result.failureResult));
                }
            }
        });
    }

    /**
     * Carries a packet count on success or a CommandException on failure; each factory fills one
     * and leaves the other null.
     */
    public static class FlashPacketCountResult extends Result<Integer, CommandException>
    {
        protected FlashPacketCountResult(Integer packetCount, CommandException exception) { super(packetCount, exception); }

        public static FlashPacketCountResult success(Integer packetCount) { return new FlashPacketCountResult(packetCount, null); }
        public static FlashPacketCountResult failure(CommandException e) { return new FlashPacketCountResult(null, e); }
    }

    /**
     * onPacketRead fires once per packet stored, which lets a caller show progress before the
     * single final onResult.
     */
    public interface ReadFlashListener
    {
        void onPacketRead();

        void onResult(ReadFlashResult result);
    }

    public interface ReadFlashContinueCommandListener extends ReadFlashListener, ContinueCommandListener { }

    /**
     * The code reports the no-argument form on completion and the exception form on failure or
     * cancel.
     */
    public static class ReadFlashResult extends VoidResult<CommandException> 
    {
        public ReadFlashResult() { }
        public ReadFlashResult(CommandException result) { super(result); }
    }

    /**
     * Fetches every packet from pktStart through pktEnd, both inclusive, that the FlashData does
     * not hold yet; the packets arrive in flashData itself, and the result only says whether it
     * finished.
     */
    public void readFlash(final FlashData flashData, final int pktStart, final int pktEnd, final ReadFlashListener listener)
    {
        if (mReadFlashPending)
        {
            if (listener != null) listener.onResult(new ReadFlashResult(new CommandPendingException()));
            return;
        }

        mReadFlashPending = true;
        doReadFlash(flashData, pktStart, pktEnd, listener);
    }

    /**
     * Stateless between steps: each call rescans the range from the first group and asks for the
     * first group that still has missing packets, so packets fetched earlier are skipped because
     * they are no longer null.
     */
    private void doReadFlash(final FlashData flashData, final int pktStart, final int pktEnd, final ReadFlashListener listener)
    {
        // nbGroups is really the index of the last group touched, so the bound is <=; for example
        // pktStart 100 and pktEnd 300 visit groups 0, 1 and 2.
        for (int groupIndex = pktStart / NB_PACKETS_IN_GROUP, nbGroups = pktEnd / NB_PACKETS_IN_GROUP; groupIndex <= nbGroups; ++groupIndex)
        {
            boolean[] patternMaskToFetch = new boolean[NB_PACKETS_IN_GROUP];
            int nbPacketsToFetch = 0;

            for (int patternIndex = 0; patternIndex < NB_PACKETS_IN_GROUP; ++patternIndex)
            {
                final int pktIndex = groupIndex * NB_PACKETS_IN_GROUP + patternIndex;

                if ((pktIndex < pktStart) || (pktIndex > pktEnd)) continue;
                // Only packets inside the range that FlashData returns null for are requested;
                // packets it already holds are never fetched again.
                if (flashData.getPacket(pktIndex) == null) { patternMaskToFetch[patternIndex] = true; ++nbPacketsToFetch; }
            }

            if (nbPacketsToFetch > 0)
            {
                // The cancel poll runs only when a request is about to be sent, so a range that is
                // already complete finishes even if the listener would cancel.
                if ((listener instanceof ContinueCommandListener) && ((ContinueCommandListener)listener).continueCommand() == false)
                {
                    mLog.write(0, "Command cancelled");
                    mReadFlashPending = false;
                    listener.onResult(new ReadFlashResult(new CommandCancelException()));
                    return;
                }

                mLog.write(0, "Reading %d packets from group %d", nbPacketsToFetch, groupIndex);

                final int nbPacketsToRead = nbPacketsToFetch;

                // One group is in flight at a time; the next scan starts from the callback once
                // this group's replies have all been handled.
                postCmdReadGroup(groupIndex, patternMaskToFetch, new ResultListener<CommandResult<ReadGroupResponse>>()
                {
                    private int mNbPacketsRead;

                    @Override
                    public void onResult(CommandResult<ReadGroupResponse> result)
                    {
                        if (result.isSuccess())
                        {
                            flashData.setPacket(result.successResult.packetIndex, result.successResult.packetData);

                            if (listener != null) listener.onPacketRead();

                            // The counter lives in this anonymous listener, so it is fresh for
                            // each group request; the rescan starts once as many replies have
                            // arrived as bits were requested.
                            if (++mNbPacketsRead == nbPacketsToRead)
                                doReadFlash(flashData, pktStart, pktEnd, listener);
                        }
                        else
                        {
                            // A timeout with replies still outstanding is not fatal: the rescan
                            // finds the packets still null and requests them again, and this
                            // repeats until they arrive or a different failure ends the read.
                            if (result.failureResult instanceof ResponseTimeoutException)
                            {
                                mLog.write(0, "  %d packets were lost", ((ResponseTimeoutException)result.failureResult).remainingResponses);
                                doReadFlash(flashData, pktStart, pktEnd, listener);
                            }
                            else
                            {
                                mReadFlashPending = false;
                                if (listener != null) listener.onResult(new ReadFlashResult(result.failureResult));
                            }
                        }
                    }
                });
                // Returning here keeps the completion code below from running while a request is
                // outstanding.
                return;
            }
        }

        // Reached only when no group in the range has a missing packet.
        mReadFlashPending = false;
        if (listener != null) listener.onResult(new ReadFlashResult());
    }

    private void writeGroup(int groupIndex, boolean[] writePacket, WriteGroupListener listener)
    {
        // The runnable keeps its own position, so the same instance can be rerun from callbacks
        // and from the scheduler.
        new WriteGroupRunnable(groupIndex, writePacket, listener).run();
    }

    /**
     * Success is the no-argument form; failures carry the command exception.
     */
    public static class WriteFlashResult extends VoidResult<CommandException>
    {
        public WriteFlashResult() { }
        public WriteFlashResult(CommandException result) { super(result); }
    }

    /**
     * onPacketWritten fires once per packet on the first pass of each group, so the progress count
     * matches the number of valid packets even when packets are retried.
     */
    public interface WriteFlashListener
    {
        void onPacketWritten();
        void onResult(WriteFlashResult result);
    }

    /**
     * Erases the whole flash first and then writes, group by group, every packet that FlashData
     * marks valid; there is no cancel poll, so the operation runs until it finishes or a command
     * fails.
     */
    public void writeFlash(final FlashData flashData, final WriteFlashListener listener)
    {
        if (mWriteFlashPending)
        {
            if (listener != null) listener.onResult(new WriteFlashResult(new CommandPendingException()));
            return;
        }

        mWriteFlashPending = true;

        // Writing begins only from the erase callback, so no packet is written before the erase
        // has succeeded.
        postCmdEraseFlash(new ResultListener<CommandResult<EraseFlashResponse>>()
        {
            @Override
            public void onResult(CommandResult<EraseFlashResponse> result)
            {
                if (result.isSuccess())
                {
                    mLog.write(0, "FLASH erased");
                    doWriteFlash(flashData, listener, 0);
                }
                else
                {
                    mWriteFlashPending = false;
                    if (listener != null) listener.onResult(new WriteFlashResult(result.failureResult));
                }
            }
        });
    }

    /**
     * Finds the next group, from groupIndex on, that has any valid packet, hands it to writeGroup,
     * and continues from its callback with the following group; groups with no valid packet are
     * never touched.
     */
    private void doWriteFlash(final FlashData flashData, final WriteFlashListener listener, int groupIndex)
    {
        boolean[] writePacket = new boolean[NB_PACKETS_IN_GROUP];
        int nbPacketsToWrite = 0;

        for (; groupIndex < NB_GROUPS; ++groupIndex)
        {
            nbPacketsToWrite = 0;

            // Every entry of writePacket is overwritten on each pass, so marks left from a skipped
            // group cannot leak into the chosen one.
            for (int patternIndex = 0; patternIndex < NB_PACKETS_IN_GROUP; ++patternIndex)
                if ((writePacket[patternIndex] = flashData.isPacketValid(groupIndex * NB_PACKETS_IN_GROUP + patternIndex)))
                    ++nbPacketsToWrite;

            if (nbPacketsToWrite > 0) break;
        }

        // Running off the end of the loop means no later group has data, which completes the
        // write.
        if (groupIndex == NB_GROUPS)
        {
            mWriteFlashPending = false;
            if (listener != null) listener.onResult(new WriteFlashResult());
            return;
        }

        mLog.write(0, "Must write %d packets from group %d", nbPacketsToWrite, groupIndex);

        // A final copy of the loop variable is needed so the anonymous listener can continue from
        // the next group.
        final int currentGroup = groupIndex;

        writeGroup(groupIndex, writePacket, new WriteGroupListener()
        {
            @Override
            public void onResult(CommandResult<CommandResponse> result)
            {
                if (result.isSuccess())
                    doWriteFlash(flashData, listener, currentGroup + 1);
                else
                {
                    mWriteFlashPending = false;
                    if (listener != null) listener.onResult(new WriteFlashResult(result.failureResult));
                }
            }

            @Override
            public byte[] onRequestPacketData(int packetIndex)
            {
                return flashData.getPacket(packetIndex);
            }

            @Override
            public void onPacketWritten()
            {
                if (listener != null) listener.onPacketWritten();
            }
        });
    }

    /**
     * Writes the marked packets of one group one at a time, then reads the group's bitmap, drops
     * every packet the device reports as written and starts over with the rest; the group result
     * is sent only when none remain or a command fails. mWritePacket is the shared record of what
     * is still to write and is changed in place.
     */
    private class WriteGroupRunnable implements Runnable
    {
        private int mGroupIndex;
        private boolean[] mWritePacket;
        private WriteGroupListener mListener;
        private int mPktIndex;
        /**
         * Cleared once the first verification finds unwritten packets, so retried packets do not
         * report progress a second time.
         */
        private boolean mFirstAttempt;
        private Scheduler mScheduler;

        public WriteGroupRunnable(int groupIndex, boolean[] writePacket, WriteGroupListener listener)
        {
            mGroupIndex = groupIndex;
            mListener = listener;
            mPktIndex = 0;
            mWritePacket = writePacket;
            mFirstAttempt = true;

            // Each runnable gets its own scheduler, logging through this device's log, and uses it
            // to space packet writes.
            mScheduler = new Scheduler(EchoLogSink.newInstance(mLog));
        }

        @Override
        public void run()
        {
            // Skips unmarked slots; after a successful write mPktIndex has already moved one past
            // the packet just sent.
            while ((mPktIndex < mWritePacket.length) && (mWritePacket[mPktIndex] == false))
                ++mPktIndex;

            // All marked packets have been sent, so the device is asked which ones it actually
            // holds.
            if (mPktIndex == mWritePacket.length)
            {
                mLog.write(0, "Finished group write, checking...");

                postCmdGetWrittenPackets(mGroupIndex, new ResultListener<CommandResult<GetWrittenPacketsResponse>>()
                {
                    @Override
                    public void onResult(CommandResult<GetWrittenPacketsResponse> result)
                    {
                        if (result.isSuccess())
                        {
                            int nbNotWritten = 0;

                            // The device bitmap clears marks even for packets this pass did not
                            // send, and any packet still marked after that counts as not written.
                            for (int i = 0; i < NB_PACKETS_IN_GROUP; ++i)
                            {
                                if (result.successResult.packetWritten[i])
                                    mWritePacket[i] = false;
                                if (mWritePacket[i])
                                    ++nbNotWritten;
                            }

                            if (nbNotWritten == 0)
                            {
                                mLog.write(0, "All written!");
                                mListener.onResult(new CommandResult<CommandResponse>());
                            }
                            else
                            {
                                mLog.write(0, "%d not written, retrying...", nbNotWritten);
                                // The retry pass starts from slot 0 and writes only the packets
                                // still marked; it repeats until a bitmap shows none left.
                                mFirstAttempt = false;
                                mPktIndex = 0;
                                WriteGroupRunnable.this.run();
                            }
                        }
                        else
                            mListener.onResult(new CommandResult<CommandResponse>(result.failureResult));
                    }
                });

            }
            else
            {
                final int packetIndex = mGroupIndex * NB_PACKETS_IN_GROUP + mPktIndex;
                byte[] data = mListener.onRequestPacketData(packetIndex);

                postCmdWritePacket(packetIndex, data, new ResultListener<CommandResult<CommandResponse>>()
                {
                    @Override
                    public void onResult(CommandResult<CommandResponse> result)
                    {
                        if (result.isSuccess())
                        {
                            // Progress is reported only on the first pass, and before the index
                            // advances.
                            if (mFirstAttempt)
                                mListener.onPacketWritten();
                            ++mPktIndex;
                            // The next packet is written only after this one's callback and a
                            // delay of 20 through the scheduler, so at most one write of the group
                            // is outstanding.
                            mScheduler.postDelayed(WriteGroupRunnable.this, 20);
                        }
                        else
                            mListener.onResult(result);
                    }
                });
            }
        }
    }
}
