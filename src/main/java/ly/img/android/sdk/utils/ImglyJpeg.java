/*
 * Turns image slices into one baseline JPEG stream as they arrive. The constructor writes every
 * header segment for the full size. Each compressBitmapChunk call converts its pixels to Y, Cb and
 * Cr 8×8 blocks, runs them through transform and encodeBlock, and Huffman-codes them straight into
 * the stream. writeFileEnd pads the last byte and writes the end marker. Slices must come in order
 * from the top, because the bit buffer, the DC predictions and the row count carry over from one
 * slice to the next.
 */
package ly.img.android.sdk.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * Writes one baseline JPEG slice by slice, so that an image larger than the free memory can be
 * saved: the header for the whole size is written first, each slice's pixels are encoded as they
 * come, top to bottom, and {@link #writeFileEnd()} ends the file. The colours are kept at full
 * resolution (4:4:4), with the standard tables of the JPEG specification scaled by the quality.
 */
public class ImglyJpeg {

    /**
     * The natural index of each coefficient in zigzag order.
     */
    private static final int[] ZIGZAG = {
            0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };
    /**
     * Base tables in natural row-major order, index v * 8 + u as transform reads them;
     * scaleQuantization derives the tables actually used, and writeHeader writes those in zigzag
     * order.
     */
    private static final int[] LUMINANCE_QUANTIZATION = {
            16, 11, 10, 16, 24, 40, 51, 61,
            12, 12, 14, 19, 26, 58, 60, 55,
            14, 13, 16, 24, 40, 57, 69, 56,
            14, 17, 22, 29, 51, 87, 80, 62,
            18, 22, 37, 56, 68, 109, 103, 77,
            24, 35, 55, 64, 81, 104, 113, 92,
            49, 64, 78, 87, 103, 121, 120, 101,
            72, 92, 95, 98, 112, 100, 103, 99
    };
    private static final int[] CHROMINANCE_QUANTIZATION = {
            17, 18, 24, 47, 99, 99, 99, 99,
            18, 21, 26, 66, 99, 99, 99, 99,
            24, 26, 56, 99, 99, 99, 99, 99,
            47, 66, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99
    };
    /**
     * Each BITS array counts the Huffman codes of length 1 to 16, and the matching VALUES array
     * lists the symbols in order of increasing code, as huffmanCodes consumes them. A DC symbol is
     * the bit size of a DC difference (see writeValue), so both DC tables share DC_VALUES.
     */
    private static final int[] DC_LUMINANCE_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] DC_CHROMINANCE_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    private static final int[] DC_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] AC_LUMINANCE_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    private static final int[] AC_LUMINANCE_VALUES = {
            0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
            0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
            0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
            0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
            0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
            0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
            0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
            0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
            0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
            0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
            0xf9, 0xfa
    };
    private static final int[] AC_CHROMINANCE_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    private static final int[] AC_CHROMINANCE_VALUES = {
            0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
            0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
            0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
            0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
            0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
            0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
            0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
            0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
            0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
            0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
            0xf9, 0xfa
    };
    /**
     * COSINES[u][x] = C(u) / 2 * cos((2x + 1) * u * PI / 16), the factors of the 8-point DCT.
     */
    private static final double[][] COSINES = new double[8][8];

    static {
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                COSINES[u][x] = (u == 0 ? Math.sqrt(0.5) : 1) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    private final OutputStream outputStream;
    private final int width;
    private final int height;
    private final int sliceHeight;
    private final int[][] quantization = new int[2][];
    /**
     * Code and length of every symbol per table, built once per encoder; index 0 serves Y and
     * index 1 serves both Cb and Cr.
     */
    private final int[][][] dcCodes = {huffmanCodes(DC_LUMINANCE_BITS, DC_VALUES), huffmanCodes(DC_CHROMINANCE_BITS, DC_VALUES)};
    private final int[][][] acCodes = {huffmanCodes(AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES), huffmanCodes(AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES)};
    /**
     * Last DC coefficient of Y, Cb and Cr. It starts at 0 and is never reset, because the header
     * sets no restart interval, so it links blocks across slice boundaries.
     */
    private final int[] dcPredictions = new int[3];
    private int bitBuffer = 0;
    private int bitCount = 0;
    /**
     * Rows encoded over all slices, counted in steps of 8, so at the bottom it may pass height by
     * up to 7.
     */
    private int encodedRows = 0;

    /**
     * Writes the header of the whole image.
     *
     * @param sliceHeight the rows of each slice but the last; a multiple of 8
     * @param quality     0 to 100
     */
    public ImglyJpeg(int width, int height, int sliceHeight, int quality, OutputStream outputStream) throws IOException {
        this.width = width;
        this.height = height;
        this.sliceHeight = sliceHeight;
        this.outputStream = outputStream;
        quantization[0] = scaleQuantization(LUMINANCE_QUANTIZATION, quality);
        quantization[1] = scaleQuantization(CHROMINANCE_QUANTIZATION, quality);
        // The header goes out while the object is being built, so the stream must already accept
        // writes; a failure throws here with a partial header written.
        writeHeader();
    }

    /**
     * The memory the encoder needs per pixel, in units of a 4 byte pixel: it copies each slice's
     * pixels into one int each.
     */
    public static BigDecimal allocationFactor() {
        return BigDecimal.ONE;
    }

    /**
     * Encodes the next slice. A slice narrower or lower than the image is extended with its last
     * column and row; rows below the image are left out.
     */
    public void compressBitmapChunk(Bitmap bitmap) throws IOException {
        // Columns past the image width are ignored, but the row stride below still uses the
        // bitmap's real width.
        int bitmapWidth = Math.min(bitmap.getWidth(), width);
        int bitmapHeight = bitmap.getHeight();
        int[] pixels = new int[bitmap.getWidth() * bitmapHeight];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmapHeight);

        double[][] blocks = new double[3][64];
        int[] coefficients = new int[64];
        // Encodes block rows until the slice is done or the image height is reached. Example:
        // height 300, sliceHeight 64, and a last slice of 44 rows after 256 encoded rows. Block
        // rows start at 0 through 40 of that slice, and encodedRows goes 264 … 304. Rows 300 to
        // 303 repeat slice row 43 through the clamp below, and the decoder crops them because the
        // header states 300.
        for (int blockTop = 0; blockTop < sliceHeight && encodedRows < height; blockTop += 8) {
            // A width of 300 gives 38 blocks; the last reads columns 296 to 303, with 300 to 303
            // clamped to 299.
            for (int blockLeft = 0; blockLeft < width; blockLeft += 8) {
                for (int y = 0; y < 8; y++) {
                    int row = Math.min(blockTop + y, bitmapHeight - 1) * bitmap.getWidth();
                    for (int x = 0; x < 8; x++) {
                        int pixel = pixels[row + Math.min(blockLeft + x, bitmapWidth - 1)];
                        int r = (pixel >> 16) & 0xFF;
                        int g = (pixel >> 8) & 0xFF;
                        int b = pixel & 0xFF;
                        // JFIF conversion with the -128 level shift already applied: Y is shifted
                        // directly, while Cb and Cr leave out their usual +128 because the shift
                        // cancels it. A grey pixel of 128 gives 0 in all three.
                        blocks[0][y * 8 + x] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                        blocks[1][y * 8 + x] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                        blocks[2][y * 8 + x] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                    }
                }
                // One block each of Y, Cb and Cr per 8×8 area, in the component order of the scan
                // header, as full-resolution sampling needs.
                for (int component = 0; component < 3; component++) {
                    int table = component == 0 ? 0 : 1;
                    transform(blocks[component], quantization[table], coefficients);
                    encodeBlock(coefficients, component, table);
                }
            }
            encodedRows += 8;
        }
    }

    /**
     * Writes the last bits and the end of the file.
     */
    public void writeFileEnd() throws IOException {
        // Fills the partial last byte with 1 bits: writeBits keeps only the low 8 - bitCount bits
        // of 0x7F, which are all ones. The stream is flushed but not closed, so the caller keeps
        // ownership of it.
        if (bitCount > 0) {
            writeBits(0x7F, 8 - bitCount);
        }
        outputStream.write(0xFF);
        outputStream.write(0xD9);
        outputStream.flush();
    }

    private void writeHeader() throws IOException {
        writeMarker(0xD8);
        // JFIF, version 1.1, no units, 1:1 pixel aspect, no thumbnail
        writeMarker(0xE0);
        writeShorts(16);
        outputStream.write(new byte[]{'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});

        // One segment of 2 + 2 × 65 bytes for both tables: a table-id byte (ids 0 and 1) followed
        // by 64 one-byte entries in zigzag order.
        writeMarker(0xDB);
        writeShorts(2 + 2 * 65);
        for (int table = 0; table < 2; table++) {
            outputStream.write(table);
            for (int i = 0; i < 64; i++) {
                outputStream.write(quantization[table][ZIGZAG[i]]);
            }
        }

        // Frame header of 17 bytes = 2 + 1 precision + 4 size + 1 count + 3 × 3 per component,
        // with ids 1 to 3, sampling 0x11 and quantization table 0 for Y and 1 for Cb and Cr.
        writeMarker(0xC0);
        writeShorts(17);
        outputStream.write(8);
        writeShorts(height, width);
        outputStream.write(3);
        for (int component = 0; component < 3; component++) {
            outputStream.write(component + 1);
            outputStream.write(0x11);
            outputStream.write(component == 0 ? 0 : 1);
        }

        writeMarker(0xC4);
        // Per table, one class-and-id byte plus 16 counts (4 × 17), then its symbols; DC_VALUES is
        // counted twice because both DC tables write it.
        writeShorts(2 + 4 * 17 + DC_VALUES.length * 2 + AC_LUMINANCE_VALUES.length + AC_CHROMINANCE_VALUES.length);
        writeHuffmanTable(0x00, DC_LUMINANCE_BITS, DC_VALUES);
        writeHuffmanTable(0x10, AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES);
        writeHuffmanTable(0x01, DC_CHROMINANCE_BITS, DC_VALUES);
        writeHuffmanTable(0x11, AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES);

        // Scan header, 12 = 2 + 1 + 3 × 2 + 3 bytes. Y uses DC and AC table 0, Cb and Cr use table
        // 1 for both, followed by spectral range 0 to 63 and approximation 0.
        writeMarker(0xDA);
        writeShorts(12);
        outputStream.write(3);
        outputStream.write(new byte[]{1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0});
    }

    private void writeHuffmanTable(int classAndId, int[] bits, int[] values) throws IOException {
        outputStream.write(classAndId);
        for (int count : bits) {
            outputStream.write(count);
        }
        for (int value : values) {
            outputStream.write(value);
        }
    }

    private void writeMarker(int marker) throws IOException {
        outputStream.write(0xFF);
        outputStream.write(marker);
    }

    private void writeShorts(int... values) throws IOException {
        for (int value : values) {
            outputStream.write(value >> 8);
            outputStream.write(value & 0xFF);
        }
    }

    /**
     * The 2D DCT of a level-shifted block, divided by the quantization, in natural order.
     */
    private static void transform(double[] block, int[] quantization, int[] coefficients) {
        // Separable DCT: the first pass maps each row from x to u into rows[y * 8 + u], and the
        // second maps each column from y to v. Applying C/2 twice gives the 1/4 C(u)C(v) scale, so
        // a flat block of 10 yields DC 8 × 10 = 80, which a quantizer of 16 rounds to 5.
        double[] rows = new double[64];
        for (int y = 0; y < 8; y++) {
            for (int u = 0; u < 8; u++) {
                double sum = 0;
                for (int x = 0; x < 8; x++) {
                    sum += COSINES[u][x] * block[y * 8 + x];
                }
                rows[y * 8 + u] = sum;
            }
        }
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                double sum = 0;
                for (int y = 0; y < 8; y++) {
                    sum += COSINES[v][y] * rows[y * 8 + u];
                }
                coefficients[v * 8 + u] = (int) Math.round(sum / quantization[v * 8 + u]);
            }
        }
    }

    private void encodeBlock(int[] coefficients, int component, int table) throws IOException {
        // DC is coded as the change from the same component's previous block; for example, 80
        // after 75 writes 5.
        int difference = coefficients[0] - dcPredictions[component];
        dcPredictions[component] = coefficients[0];
        writeValue(dcCodes[table], 0, difference);

        // Zero runs go into the next nonzero value's symbol. Example: zeros at zigzag positions 2
        // to 19 and a value at 20 write one 0xF0 for 16 zeros, then symbol 0x20 plus the value's
        // size.
        int zeroRun = 0;
        for (int i = 1; i < 64; i++) {
            int value = coefficients[ZIGZAG[i]];
            if (value == 0) {
                zeroRun++;
                continue;
            }
            while (zeroRun > 15) {
                writeCode(acCodes[table], 0xF0);
                zeroRun -= 16;
            }
            writeValue(acCodes[table], zeroRun << 4, value);
            zeroRun = 0;
        }
        // Trailing zeros write a single end-of-block 0x00, never 0xF0. When position 63 is
        // nonzero, the run is 0 and no end-of-block is written.
        if (zeroRun > 0) {
            writeCode(acCodes[table], 0x00);
        }
    }

    /**
     * Writes the code of the symbol (with the value's bit count in its low nibble), then the
     * value's bits, negative values as their ones' complement.
     */
    private void writeValue(int[][] codes, int symbolHigh, int value) throws IOException {
        // size is the bit length of the magnitude: 0 for 0 (symbol only, no extra bits) and 3 for
        // 5 or -5. For -5 the bits come from -6, whose low 3 bits are 010, the complement of 101.
        int magnitude = Math.abs(value);
        int size = 32 - Integer.numberOfLeadingZeros(magnitude);
        writeCode(codes, symbolHigh | size);
        if (size > 0) {
            writeBits(value < 0 ? value - 1 : value, size);
        }
    }

    private void writeCode(int[][] codes, int symbol) throws IOException {
        writeBits(codes[0][symbol], codes[1][symbol]);
    }

    private void writeBits(int value, int count) throws IOException {
        // The mask keeps only the low count bits, so a negative value from writeValue adds nothing
        // above them. bitCount stays below 8 between calls and codes are at most 16 bits, so the
        // buffer never needs more than 23 bits.
        bitBuffer = (bitBuffer << count) | (value & ((1 << count) - 1));
        bitCount += count;
        while (bitCount >= 8) {
            int b = (bitBuffer >> (bitCount - 8)) & 0xFF;
            outputStream.write(b);
            // An 0xFF byte in entropy data is followed by 0x00 so the decoder does not read it as
            // a marker.
            if (b == 0xFF) {
                outputStream.write(0);
            }
            bitCount -= 8;
        }
        bitBuffer &= (1 << bitCount) - 1;
    }

    /**
     * @return the codes ([0]) and their lengths ([1]) of each symbol of a table
     */
    private static int[][] huffmanCodes(int[] bits, int[] values) {
        // Canonical codes: within one length the codes count up, and each move to the next length
        // appends a 0 bit. With counts {0, 2, 1, …} there is no 1-bit code, the first two symbols
        // get 00 and 01, and the third gets 100. Slots are indexed by symbol byte.
        int[][] codes = new int[2][256];
        int code = 0;
        int k = 0;
        for (int length = 1; length <= 16; length++) {
            for (int i = 0; i < bits[length - 1]; i++) {
                codes[0][values[k]] = code++;
                codes[1][values[k++]] = length;
            }
            code <<= 1;
        }
        return codes;
    }

    private static int[] scaleQuantization(int[] table, int quality) {
        // Quality is clamped to 1..100 and becomes a percentage of the base table. Quality 50
        // keeps 16 as 16, 90 gives (16 × 20 + 50) / 100 = 3, 10 gives 80, and 100 gives scale 0,
        // which the lower bound raises to 1.
        quality = Math.max(1, Math.min(100, quality));
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        int[] scaled = new int[64];
        for (int i = 0; i < 64; i++) {
            // Entries stay in 1..255, because transform divides by them and writeHeader writes
            // each one as a single byte.
            scaled[i] = Math.max(1, Math.min(255, (table[i] * scale + 50) / 100));
        }
        return scaled;
    }
}
