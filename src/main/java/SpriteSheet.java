/*
 * Reads a packed resource of image frames and hands out decoded frames. The constructor reads a
 * frame count and an offset table, then preloads the bytes of the frames before startFrame into
 * pixelData; setFrame decodes those on demand, optionally through a small least-recently-used
 * image cache. Frames from startFrame on are read in order from the still-open stream, either
 * decoded by loadCurrentImage or handed out raw through getFrameSize and getStream, so those calls
 * must follow frame order and come before close.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private char resourceKey;
    /**
     * A frame's length needs the next offset, so the last frame with a length is frameCount-2.
     */
    public int frameCount = 0;
    private int startFrame = 0;
    private byte[] pixelData;
    /**
     * Byte offsets of frames after the header, used both as indices into pixelData and to size
     * stream reads.
     */
    private int[] frameOffsets;
    public Image currentImage;
    private DataInputStream stream;
    /**
     * Next frame the stream will deliver; advanced by getStream and loadCurrentImage.
     */
    private int frameIndex;
    private short cacheSize = 0;
    private Image[] cachedImages;
    private short[] cachedKeys;
    /**
     * Recency ranks forming a permutation of 0..cacheSize-1, where 0 marks the least recently
     * shown slot.
     */
    private short[] cacheAge;
    /**
     * Palette block each cached image was built with, or -1 for none.
     */
    private byte[] cacheFlags;

    public SpriteSheet(char resourceKey, int startFrame, int cacheSize) {
        this.resourceKey = resourceKey;
        this.startFrame = startFrame;
        this.frameIndex = 0;
        try {
            // The resource name is "/" plus the key character. Any read failure is swallowed,
            // leaving frameOffsets null or partly filled.
            this.stream = new DataInputStream("" //$NON-NLS-1$
                    .getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceKey) //$NON-NLS-1$
                            .toString()));
            this.frameCount = this.stream.readUnsignedByte();
            this.frameOffsets = new int[this.frameCount];
            for (int index = 0; index < this.frameCount; index++) {
                this.frameOffsets[index] = this.stream.readInt();
            }
        } catch (Exception e) {
        }
        this.cacheSize = (short) cacheSize;
        // Runs after the table is read, because it relies on frameOffsets and reads on from the
        // stream's current position.
        loadFrameData();
        // Stream reads start with frame startFrame, the first one that is not preloaded.
        this.frameIndex = this.startFrame;
    }

    private void loadFrameData() {
        // With nothing preloaded, the cache arrays are not allocated either.
        if (this.startFrame <= 0) {
            return;
        }
        try {
            // frameOffsets[startFrame] is where the streamed frames begin, so this buffer holds
            // exactly the frames before it.
            this.pixelData = new byte[this.frameOffsets[this.startFrame]];
            this.stream.readFully(this.pixelData);
        } catch (Exception e) {
        }
        if (this.cacheSize > 0) {
            this.cachedImages = new Image[this.cacheSize];
            this.cachedKeys = new short[this.cacheSize];
            this.cacheAge = new short[this.cacheSize];
            this.cacheFlags = new byte[this.cacheSize];
            resetCache();
        }
    }

    public final void close() {
        // After this, getStream returns null and loadCurrentImage returns null.
        closeQuietly(this.stream);
        this.stream = null;
    }

    private static void closeQuietly(DataInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    public final DataInputStream getStream() {
        DebugLog.log("getStream", this.frameIndex); //$NON-NLS-1$
        // Counts the frame as consumed, so read getFrameSize first, since it measures the frame at
        // the current index.
        this.frameIndex++;
        return this.stream;
    }

    // load image from byte data
    public final Image loadCurrentImage() {
        DebugLog.log("loadImageFromRawData", this.frameIndex); //$NON-NLS-1$
        Image image = null;
        try {
            // The length is the gap to the next offset; offsets 100 and 160 read 60 bytes.
            byte[] data = new byte[this.frameOffsets[this.frameIndex + 1] - this.frameOffsets[this.frameIndex]];
            this.stream.readFully(data);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            DebugLog.log(new StringBuffer().append("loadImageFromStream ").append(this.frameIndex).append(" faild") //$NON-NLS-1$ //$NON-NLS-2$
                    .toString());
        }
        // Advances even when reading or decoding fails, in which case null is returned.
        this.frameIndex++;
        return image;
    }

    public final int getFrameSize() {
        return this.frameOffsets[this.frameIndex + 1] - this.frameOffsets[this.frameIndex];
    }

    // Returns the slot holding the frame; a missing frame is loaded into the slot whose age is 0
    private short findCacheSlot(int targetFrame, byte[] data, int offset) {
        // A plain request matches any slot holding the frame; a patched request also needs the
        // same palette block.
        for (short i = 0; i < this.cacheSize; i++) {
            if (this.cachedKeys[i] != targetFrame) {
                continue;
            }
            if (data == null) {
                return i;
            }
            if (this.cacheFlags[i] == offset) {
                return i;
            }
        }
        // On a miss, the least recently shown slot, the one with age 0, is overwritten.
        short oldestSlot = 0;
        for (short i = 0; i < this.cacheSize; i++) {
            if (this.cacheAge[i] == 0) {
                oldestSlot = i;
                break;
            }
        }
        this.cachedImages[oldestSlot] = createFrameImage(targetFrame, data, offset);
        this.cachedKeys[oldestSlot] = (short) targetFrame;
        this.cacheFlags[oldestSlot] = (byte) offset;
        return oldestSlot;
    }

    private void resetCache() {
        this.currentImage = null;
        for (short i = 0; i < this.cacheSize; i++) {
            this.cachedKeys[i] = -1;
            // Initial ages 0..n-1 make slot 0 the first to be replaced.
            this.cacheAge[i] = i;
            this.cachedImages[i] = null;
            this.cacheFlags[i] = -1;
        }
    }

    public final void setFrame(int frameIndex) {
        showFrame(frameIndex, null, -1);
    }

    private void showFrame(int targetFrame, byte[] data, int offset) {
        this.currentImage = null;
        if (this.cacheSize > 0) {
            short cacheIndex = findCacheSlot(targetFrame, data, offset);
            short originalAge = this.cacheAge[cacheIndex];
            // Moves the slot to the newest rank and lowers every rank above its old one, keeping
            // ranks a permutation. With ages [0,1,2] and slot 0 shown, slot 0 becomes 3, then all
            // three drop, giving [2,0,1].
            this.cacheAge[cacheIndex] = this.cacheSize;
            for (short i = 0; i < this.cacheSize; i++) {
                if (this.cacheAge[i] > originalAge) {
                    this.cacheAge[i]--;
                }
            }
            this.currentImage = this.cachedImages[cacheIndex];
        } else {
            this.currentImage = createFrameImage(targetFrame, data, offset);
        }
    }

    private Image createFrameImage(int targetFrame, byte[] data, int offset) {
        Image frameImage = null;
        try {
            int frameOffset = this.frameOffsets[targetFrame];
            int frameLength = this.frameOffsets[targetFrame + 1] - this.frameOffsets[targetFrame];
            // An empty frame gives a null image.
            if (frameLength == 0) {
                return null;
            }
            if (data != null) {
                // Copies a block of 3*data[0]+4 bytes from data into the frame at byte 41;
                // data[0]=2 gives 10-byte blocks, and block 1 starts at data index 11. The patch
                // stays in pixelData, so later decodes of that frame also use it.
                int colorDataSize = (3 * data[0]) + 4;
                System.arraycopy(data, (offset * colorDataSize) + 1, this.pixelData,
                        frameOffset + 41, colorDataSize);
            }
            // Only frames inside the preloaded pixelData can be decoded here; any failure returns
            // null.
            frameImage = Image.createImage(this.pixelData, frameOffset, frameLength);
        } catch (Exception e) {
        }
        return frameImage;
    }
}
