/*
 * Parses a GIF byte array in one pass: the header and screen descriptor, then the global colour
 * table, then a loop over blocks until the trailer. The loop collects one Frame per image, holding
 * its bounds, disposal, transparency, delay, local colour table and the offset of its LZW data.
 * Each image's LZW data is decoded into the shared pixels buffer while parsing, and its leftover
 * sub-blocks are skipped. bufferPosition lets decodeBitmapData seek back and decode that frame
 * again later. The read helpers never throw: a failure sets status and returns 0 or null, and each
 * parsing loop checks hasError so it stops on the first problem.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class GifDecoder {
    public static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = 1;
    private static final int STATUS_OPEN_ERROR = 2;
    /**
     * LZW codes are at most 12 bits, so the code table holds up to 4096 entries.
     */
    private static final int MAX_STACK_SIZE = 4096;
    /**
     * Marks that no previous code has been read since the start or since the last clear code.
     */
    private static final int NULL_CODE = -1;

    /**
     * destPixels, copyPixels and pixels are each sized width*height when decode reads the screen
     * size.
     */
    public int[] destPixels;

    public int[] copyPixels;

    public int[] framePixels;

    /**
     * Colour-index output of decodeBitmapData while frames are parsed.
     */
    public byte[] pixels;

    /**
     * Both bitmaps are created as ARGB_8888 at the logical screen size.
     */
    public Bitmap previousImage;
    public Bitmap image;

    public int width;
    public int height;
    public int status;
    /**
     * Kept at 1 unless a NETSCAPE2.0 application block supplies a loop count.
     */
    public int loopCount = 1;

    public int bgIndex;
    public int bgColor;

    /**
     * Always 256 entries when read, so any index from 0 to 255 stays in range.
     */
    public int[] globalColorTable;
    /** The colour table of the frame being drawn: the frame's local one, or the global one. */
    public int[] activeColorTable;
    public int globalColorTableSize;
    public boolean hasGlobalColorTable;

    public boolean hasLocalColorTable;
    /**
     * Created by a graphics control extension, or by the image separator if none came before. It
     * is added to frames and reset to null once its image is read.
     */
    public Frame currentFrame;

    /**
     * LZW string table and output stack. They are allocated on first use in decodeBitmapData and
     * reused for every frame.
     */
    public short[] prefix;
    public byte[] suffix;
    public byte[] pixelStack;

    /**
     * Little-endian view over the bytes given to decode; every read helper advances its position.
     */
    public ByteBuffer data;
    public int framePointer;

    /**
     * Current frame count of the decoded GIF image.
     */
    public int frameCount;

    /**
     * A sub-block length is one byte, so 255 data bytes always fit.
     */
    public byte[] blockBuffer = new byte[256]; // current data block

    /**
     * Length of the last sub-block read; 0 is the block terminator that ends the skip loops.
     */
    public int blockSize = 0;

    public ArrayList<Frame> frames;

    public GifDecoder() {
        frames = new ArrayList<>();
    }

    /**
     * Returns STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR. Null content gives the open
     * error.
     */
    public int decode(byte[] content) {

        status = STATUS_OK;
        frameCount = 0;
        framePointer = -1;
        globalColorTable = null;

        if(content != null) {
            data = ByteBuffer.wrap(content);
            data.rewind();
            data.order(ByteOrder.LITTLE_ENDIAN);

            StringBuilder signature = new StringBuilder();

            // Only the "GIF" prefix of the six signature bytes is checked; the three version
            // characters are ignored.
            for (int i = 0; i < 6; i++) {
                signature.append((char) readByte());
            }

            if (!signature.toString().startsWith("GIF")) {
                status = STATUS_FORMAT_ERROR;
            } else {
                width = readShort();
                height = readShort();

                int packed = readByte();

                hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag

                // The low three bits n give 2^(n+1) colours: 0 gives 2, and 7 gives 2 << 7 = 256.
                globalColorTableSize = 2 << (packed & 0x7); // 6 : global color table size
                bgIndex = readByte(); // background color index
                readByte(); // pixel aspect ratio

                // A zero or negative canvas size stops parsing before any buffers are allocated.
                if (width <= 0 || height <= 0) {
                    status = STATUS_FORMAT_ERROR;
                } else {
                    try {
                        // Running out of memory for the canvas buffers is reported as a format
                        // error rather than thrown.
                        pixels = new byte[width * height]; // updated in decodeBitmapData
                        destPixels = new int[width * height];
                        copyPixels = new int[width * height];
                        previousImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);;
                        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError e) {
                        status = STATUS_FORMAT_ERROR;
                    }
                }
                if (hasGlobalColorTable && !hasError()) {
                    globalColorTable = readColorTable(globalColorTableSize);
                    if (globalColorTable != null) {
                        // bgIndex is at most 255 and the table always has 256 entries, so this
                        // lookup cannot go out of bounds.
                        bgColor = globalColorTable[bgIndex];
                    }
                }
            }

            if (!hasError()) {
                boolean decoding = false;
                while (!decoding && !hasError()) {
                    int code = readByte();
                    switch (code) {
                        case 0x2C: // image separator
                            // Reuses the frame made by a preceding graphics control extension, so
                            // its disposal, delay and transparency carry over to this image.
                            if (currentFrame == null) {
                                currentFrame = new Frame();
                            }
                            // reader bounds
                            currentFrame.left = readShort();
                            currentFrame.top = readShort();
                            currentFrame.width = readShort();
                            currentFrame.height = readShort();

                            int packed = readByte();

                            hasLocalColorTable = (packed & 0x80) != 0; // 1: local color table flag
                            // Same 2^(n+1) size rule as the global table: packed bits 0x03 give 16
                            // colours.
                            int localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
                            currentFrame.interlaced = (packed & 0x40) != 0; // 2 - interlaced flag
                            if (hasLocalColorTable) {
                                currentFrame.localColorTable = readColorTable(localColorTableSize);
                            } else {
                                currentFrame.localColorTable = null;
                            }

                            if(data != null){
                                // Saves the offset of the minimum-code-size byte, which is where
                                // decodeBitmapData must start when it decodes this frame again.
                                currentFrame.bufferPosition = data.position();
                            }

                            // A null frame decodes width*height pixels into pixels. Decoding can
                            // stop early at an end code, so the loop below skips whatever
                            // sub-blocks are left, up to the zero terminator.
                            decodeBitmapData(null, pixels);

                            do {
                                readBlock();
                            } while ((blockSize > 0) && !hasError());

                            // On error the frame is not counted or stored, and the while condition
                            // then ends the loop.
                            if (hasError()) {
                                continue;
                            }

                            frameCount++;

                            frames.add(currentFrame);
                            currentFrame = null;

                            break;
                        case 0x3B: // terminator
                            decoding = true;
                            break;
                        case 0x21: // extension
                            code = readByte();
                            switch (code) {
                                case 0xF9: // graphics control extension
                                    // Starts a new Frame for the image that follows; its first
                                    // byte is the block size and is skipped.
                                    currentFrame = new Frame();
                                    readByte();
                                    packed = readByte();
                                    // Disposal sits in bits 2 to 4. Packed 0x09 gives (0x08 >> 2)
                                    // = 2 and transparency on. A 0, meaning unspecified, becomes
                                    // 1.
                                    currentFrame.disposal = (packed & 0x1c) >> 2; // 3-5 : disposal
                                    if (currentFrame.disposal == 0) {
                                        currentFrame.disposal = 1; // elect to keep old image if discretionary
                                    }
                                    currentFrame.transparent = (packed & 1) != 0; // 1: transparency flag
                                    // GIF delays are in hundredths of a second, so 10 becomes 100
                                    // ms.
                                    currentFrame.delay = readShort() * 10; // delay in milliseconds
                                    currentFrame.transparentIndex = readByte(); // transparent color index
                                    readByte(); // block terminator
                                    break;
                                case 0xFE: // comment extension
                                    do {
                                        readBlock();
                                    } while ((blockSize > 0) && !hasError());
                                    break;
                               case 0xFF: // application extension
                                   // The first sub-block holds the 11-byte application identifier
                                   // and auth code that are compared below.
                                   readBlock();
                                   StringBuilder app = new StringBuilder();
                                   for (int i = 0; i < 11; i++) { // 3, 24-27 : app id & app auth code
                                       app.append((char) blockBuffer[i]);
                                   }
                                   if (app.toString().equals("NETSCAPE2.0")) {
                                       do {
                                           readBlock();
                                           // A sub-block whose first byte is 1 carries a
                                           // little-endian loop count: bytes 0x05 and 0x00 give 5.
                                           if (blockBuffer[0] == 1) {
                                               // loop count sub-block
                                               int b1 = ((int) blockBuffer[1]) & 0xff;
                                               int b2 = ((int) blockBuffer[2]) & 0xff;
                                               loopCount = (b2 << 8) | b1;
                                           }
                                       } while ((blockSize > 0) && !hasError());
                                   } else {
                                       // don't care
                                       do {
                                           readBlock();
                                       } while ((blockSize > 0) && !hasError());
                                   }
                                   break;
                                default: // uninteresting extension
                                    do {
                                        readBlock();
                                    } while ((blockSize > 0) && !hasError());
                                    break;
                            }
                            break;
                        // Any byte other than an image separator, extension or trailer stops
                        // parsing with a format error.
                        default: // uninteresting data
                            status = STATUS_FORMAT_ERROR;
                            break;
                    }
                }

                if (frameCount < 0) {
                    status = STATUS_FORMAT_ERROR;
                }
            }
        } else {
            status = STATUS_OPEN_ERROR;
        }
        return status;
    }

    /**
     * Decodes LZW image data into pixel array.
     */
    public void decodeBitmapData(Frame frame, byte[] buffer) {
        if(frame != null && data != null){
            data.position(frame.bufferPosition);
        }

        int npix = (frame == null) ? width * height : frame.width * frame.height ;

        // A missing or short buffer is replaced by a new array of npix bytes.
        if(buffer == null || buffer.length < npix){
            buffer = new byte[npix]; // allocate new pixel array
        }
        
        if (prefix == null) prefix = new short[MAX_STACK_SIZE];
        if (suffix == null) suffix = new byte[MAX_STACK_SIZE];
        if (pixelStack == null) pixelStack = new byte[MAX_STACK_SIZE + 1];


        // Minimum code size. Values of 12 or more leave no room for new codes in a 12-bit table,
        // so the output is zeroed and status set.
        int dataSize = readByte();
        if (dataSize >= 12) {
            // initial code size must leave room in the 12-bit LZW table
            status = STATUS_FORMAT_ERROR;
            for (int i = 0; i < npix; i++) {
                buffer[i] = 0;
            }
            return;
        }
        // For a code size of 8: clear is 256, end is 257, the first free code is 258, codes start
        // at 9 bits and the mask is 511.
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int availableCode = clear + 2;
        int oldCode = NULL_CODE;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        // Root codes stand for themselves: each has prefix 0 and its own value as suffix.
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        // Decode GIF pixel stream.
        int datum = 0;
        int bits = 0;
        int count = 0;
        int first = 0;
        int top = 0;
        int pi = 0;
        int bi = 0;
        // Each pass either refills bits, reads one code onto the pixel stack, or pops one pixel.
        // index only advances on a pop.
        for (int index = 0; index < npix; ) {
            if (top == 0) {
                if (bits < codeSize) {
                    // Load bytes until there are enough bits for a code.
                    if (count == 0) {
                        // Read a new data block.
                        count = readBlock();
                        if (count <= 0) {
                            break;

                        }
                        bi = 0;
                    }
                    // Bytes enter above the bits already held, so codes are read least-significant
                    // bit first across byte boundaries.
                    datum += (((int) blockBuffer[bi]) & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }

                // Get the next code.
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                // Interpret the code
                if ((code > availableCode) || (code == endOfInformation)) {
                    break;

                }
                if (code == clear) {
                    // Reset decoder.
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    availableCode = clear + 2;
                    oldCode = NULL_CODE;
                    continue;

                }
                // The first code after a clear is always a root and is output as it is.
                if (oldCode == NULL_CODE) {
                    pixelStack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;

                }
                int inCode = code;
                // A code equal to the next free slot is not in the table yet. Its string is the
                // previous string plus that string's first pixel, so first is pushed and the walk
                // starts from oldCode.
                if (code == availableCode) {
                    pixelStack[top++] = (byte) first;
                    code = oldCode;

                }
                // Follows the prefix chain back to a root, pushing suffixes. The stack therefore
                // holds the string in reverse and pops in order.
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];

                }
                first = ((int) suffix[code]) & 0xff;
                // Add a new string to the string table,
                if (availableCode >= MAX_STACK_SIZE) {
                    break;

                }
                pixelStack[top++] = (byte) first;
                prefix[availableCode] = (short) oldCode;
                suffix[availableCode] = (byte) first;
                availableCode++;
                // Widens codes when the next free code reaches a power of two. At 512 with mask
                // 511, 512 & 511 is 0, so codes become 10 bits and the mask 511 + 512 = 1023.
                if (((availableCode & codeMask) == 0) && (availableCode < MAX_STACK_SIZE)) {
                    codeSize++;
                    codeMask += availableCode;
                }
                oldCode = inCode;

            }

            // Pop a pixel off the pixel stack.
            top--;
            buffer[pi++] = pixelStack[top];
            index++;
        }

        // Fills pixels the stream did not reach, for example after an early end code or a short
        // stream.
        for (int i = pi; i < npix; i++) {
            buffer[i] = 0; // clear missing pixels
        }
    }

    /**
     * @return true if an error was encountered during reading/decoding
     */
    public boolean hasError() {
        return status != STATUS_OK;
    }


    /**
     * Reads color table as 256 RGB integer values
     *
     * @param ncolors int number of colors to read
     * @return int array containing 256 colors (packed ARGB with full alpha)
     */
    public int[] readColorTable(int ncolors) {
        int nbytes = 3 * ncolors;
        int[] tab = null;
        byte[] c = new byte[nbytes];
        try {
            if(data != null){
                data.get(c);
                tab = new int[256]; // max size to avoid bounds checks
                int i = 0;
                int j = 0;
                while (i < ncolors) {
                    int r = ((int) c[j++]) & 0xff;
                    int g = ((int) c[j++]) & 0xff;
                    int b = ((int) c[j++]) & 0xff;
                    // Packs RGB with full alpha: r=255, g=0, b=0 gives 0xFFFF0000.
                    tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }

        } catch (Exception e) {
            status = STATUS_FORMAT_ERROR;
        }


        return tab;
    }

    /**
     * Reads next 8-bit value, advancing position pointer.
     *
     * @return (int) Next 8-bit value or 0 if error.
     */
    public int readByte() {
        try {
            if(data != null){
                // Masking gives 0 to 255 instead of Java's signed byte. Reading past the end sets
                // status and returns 0.
                return data.get() & 0xFF;

            }
        } catch (Exception e) {
            status = STATUS_FORMAT_ERROR;
        }
        return 0;
    }

    /**
     * Reads next data block and returns the total bytes read.
     */
    public int readBlock() {
        blockSize = readByte();
        int n = 0;
        if (blockSize > 0) {
            try {
                while (n < blockSize) {
                    int count = blockSize - n;
                    if(data != null){
                        data.get(blockBuffer, n, count);
                        n += count;
                    }

                }
            } catch (Exception e) {
                status = STATUS_FORMAT_ERROR;
            }
        }
        return n;
    }


    /**
     * Reads next 16-bit value, advancing buffer position.
     *
     * @return (int) Next 16-bit value or 0 if there is no data.
     */
    public final int readShort() {
        try {
            if (data != null) {
                // ByteBuffer is set to little-endian in decode, matching GIF's byte order; the
                // value is signed 16-bit.
                return data.getShort();
            }
        } catch (Exception e) {
            status = STATUS_FORMAT_ERROR;
        }
        return 0;
    }

    /**
     * One image's placement on the canvas, its timing and disposal, its transparency index and
     * colour table, and where its LZW data starts in the buffer.
     */
    public static class Frame {
        public int left;
        public int top;
        public int width;
        public int height;
        public int disposal;
        public boolean transparent;
        public int transparentIndex;
        public int delay;
        public boolean interlaced;
        public int[] localColorTable;
        // position of the frame's image data in the buffer
        public int bufferPosition;
    }
}
