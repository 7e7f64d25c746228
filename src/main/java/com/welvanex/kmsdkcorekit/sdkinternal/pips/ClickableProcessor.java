/*
 * Parses one byte packet into a list of RawClickableInfo records. process wraps the array and
 * calls prepareBuffer to find the record count and where the records start. It then calls
 * processItem once per record; each record is fixed-size and big-endian, and its layout depends on
 * the version in the first byte. Records come from the shared pool, so the caller gets the pool's
 * objects rather than fresh ones. mPrevNumSet carries state between calls: the first packet with
 * zero records after a non-empty one returns an empty list, and later zero-record packets return
 * null.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ClickableProcessor {

    private static final String TAG = "ClickableProcessor";

    private static final int VERSION_3 = 3;
    private static final int VERSION_4 = 4;

    /**
     * Byte 19 holds either the first record or, when byte 18 is -1, the length of a prefixed
     * block.
     */
    private static final int DEF_DATA_INDEX = 19;
    /**
     * Byte 18 holds either the record count or the -1 flag.
     */
    private static final int GAME_CLOCK_FLAG_INDEX = 18;

    private static final int CLICKABLE_V3_ADJUST_X = -13;
    private static final int CLICKABLE_V3_ADJUST_Y = 38;
    private static final int CLICKABLE_V3_ADJUST_WIDTH = 40;
    private static final int CLICKABLE_V3_ADJUST_HEIGHT = 18;
    /**
     * Version 3 records carry no size, so width and height are fixed at this value.
     */
    private static final int CLICKABLE_V3_SIZE = 100;

    private final RawClickableInfoPool mPool;

    /**
     * Count from the last call that did not return null; only a return to zero after a non-zero
     * count produces an empty list.
     */
    private int mPrevNumSet;

    public ClickableProcessor(final RawClickableInfoPool pool) {
        mPool = pool;
    }

    public List<RawClickableInfo> process(final byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int numSet = prepareBuffer(buffer, data);
        // The version is read as a signed byte; an empty array gives 0, which selects the default
        // 6-byte layout.
        int version = (data.length > 0) ? data[0] : 0;
        int itemSize = getItemSize(version);

        List<RawClickableInfo> clickables;

        // Null means nothing to report now or before. An empty list (numSet 0, previous non-zero)
        // tells the caller that the earlier clickables are gone.
        if (numSet == 0 && mPrevNumSet == 0) {
            clickables = null;
        }
        else {
            mPrevNumSet = numSet;
            clickables = new ArrayList<>();

            int i = 0;

            // Stops early when fewer bytes remain than one full record, so a truncated packet
            // yields fewer items than numSet rather than a buffer underflow.
            while (i < numSet && buffer.remaining() >= itemSize) {
                RawClickableInfo info = processItem(buffer, version);
                clickables.add(info);
                ++i;
            }
        }

        return clickables;
    }

    /**
     * Bytes per record: 6 for id, x and y, plus 2 frame offset bytes for version 3, or 4 width and
     * height bytes for version 4. These sizes match exactly what processItem reads.
     */
    private int getItemSize(int version) {
        switch (version) {
            case VERSION_3:
                return 8;
            case VERSION_4:
                return 10;
            default:
                return 6;
        }
    }

    /**
     * Returns the record count and leaves the buffer at the first record. Example: data[18] = -1
     * and data[19] = 5 gives initPos 18 + 5 + 2 = 25; the count is read from byte 25 and records
     * start at 26. Without the flag, the count is data[18] and records start at 19. A packet too
     * short for either layout moves the position to the end and returns 0, so no records are read.
     */
    private int prepareBuffer(ByteBuffer buffer, final byte[] data) {
        if (data.length <= GAME_CLOCK_FLAG_INDEX) {
            ((Buffer) buffer).position(data.length);
            return 0;
        }

        int initPos;
        int numSet = data[GAME_CLOCK_FLAG_INDEX];

        // A flag byte of -1 means a length-prefixed block precedes the clickable count
        if (numSet == -1) {
            if (data.length <= DEF_DATA_INDEX) {
                ((Buffer) buffer).position(data.length);
                return 0;
            }

            // The length byte is signed, so the result is bounds-checked against the array below
            // before use.
            initPos = GAME_CLOCK_FLAG_INDEX + data[DEF_DATA_INDEX] + 2;

            if (initPos < 0 || initPos >= data.length) {
                ((Buffer) buffer).position(data.length);
                return 0;
            }

            // The post-increment moves initPos past the count byte, so the buffer starts at the
            // first record.
            numSet = data[initPos++];
        }
        else {
            initPos = DEF_DATA_INDEX;
        }

        ((Buffer) buffer).position(initPos);
        return numSet;
    }

    private RawClickableInfo processItem(ByteBuffer buffer, int version) {
        RawClickableInfo clickable = mPool.get();
        clickable.version = version;

        // Each field is two bytes, high byte first, masked to an unsigned value from 0 to 65535.
        clickable.id = ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);
        clickable.x = ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);
        clickable.y = ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);

        switch (version) {
            case VERSION_3: {
                clickable.frameOffset = ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);
                clickable.width = CLICKABLE_V3_SIZE;
                clickable.height = CLICKABLE_V3_SIZE;
            }
            break;

            case VERSION_4: {
                clickable.frameOffset = 0;
                clickable.width = ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);
                clickable.height = ((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff);
            }
            break;

            // For unknown versions, only the 6 common bytes are consumed, which matches the
            // default size in getItemSize; the remaining fields are zeroed.
            default: {
                WelvanexLog.e(TAG, "(processItem) Unexpected version!");

                clickable.frameOffset = 0;
                clickable.width = 0;
                clickable.height = 0;
            }
            break;
        }

        return clickable;
    }

}
