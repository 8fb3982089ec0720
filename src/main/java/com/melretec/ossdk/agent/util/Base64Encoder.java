/*
 * Encodes byte ranges to standard Base64 text and decodes Base64 strings back to bytes, writing
 * each output byte straight to a caller-supplied OutputStream. The constructor fills decodeTable
 * from encodeTable once, and decode relies on that inverse map. Encoding turns each group of three
 * input bytes into four symbols and pads a trailing one or two bytes with '=' signs. Decoding
 * strips trailing padding, shifts six-bit values into a bit accumulator, and emits a byte whenever
 * eight bits are ready.
 */
package com.melretec.ossdk.agent.util;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Encoder {
    /**
     * The 64 symbols in index order; a six-bit value v is written as encodeTable[v].
     */
    protected final byte[] encodeTable = { (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
        (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm',
        (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) '+', (byte) '/' };

    protected byte padding = (byte) '=';

    /**
     * Inverse of encodeTable, indexed by character code; entries for characters outside the
     * alphabet stay 0.
     */
    protected final byte[] decodeTable = new byte[128];

    public Base64Encoder() {
        buildDecodeTable();
    }

    protected void buildDecodeTable() {
        int i;

        for (i = 0; i < encodeTable.length; i++) {
            // Every symbol byte is below 128, so it indexes the table directly; for example 'a'
            // sits at index 26 in encodeTable, so decodeTable['a'] becomes 26.
            decodeTable[encodeTable[i]] = (byte) i;
        }
    }

    public int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
        int i, outLen;
        int num = (length / 3);
        int bytesLeft = (length % 3);
        // Number of symbols written: each full group gives 4 and any remainder gets one padded
        // group, e.g. length 5 gives num 1, bytesLeft 2, outLen 8.
        outLen = (num * 4) + ((bytesLeft == 0) ? 0 : 4);

        i = off;

        // When the loop ends, i points at the first leftover byte, which the switch below reads.
        for (i = off; i < off + num * 3; i += 3) {
            int d1 = 0xFF & data[i + 0];
            int d2 = 0xFF & data[i + 1];
            int d3 = 0xFF & data[i + 2];

            // Splits the 24 bits of d1 d2 d3 into four six-bit indexes; for 'M','a','n' (77, 97,
            // 110) the indexes are 19, 22, 5, 46, giving "TWFu".
            out.write(encodeTable[(d1 >>> 2) & 0x3F]);
            out.write(encodeTable[((d1 << 4) | (d2 >>> 4)) & 0x3F]);
            out.write(encodeTable[((d2 << 2) | (d3 >>> 6)) & 0x3F]);
            out.write(encodeTable[(d3) & 0x3F]);
        }

        switch (bytesLeft) {
            case 1:
                byte d1 = data[i];
                // One leftover byte gives 8 bits: its top six bits, then its low two bits followed
                // by four zero bits, then two pad symbols; masking with 0xFF first keeps a
                // negative byte from shifting in sign bits.
                out.write(encodeTable[(0xFF & d1) >>> 2]);
                out.write(encodeTable[(d1 << 4) & 0x3F]);
                out.write(padding);
                out.write(padding);
                break;
            case 2:
                byte b1 = data[i];
                byte b2 = data[i + 1];
                // Two leftover bytes give 16 bits, written as three symbols (the last ending in
                // two zero bits) plus one pad symbol.
                out.write(encodeTable[(0xFF & b1) >>> 2]);
                out.write(encodeTable[((b1 << 4) | ((0xFF & b2) >>> 4)) & 0x3F]);
                out.write(encodeTable[(b2 << 2) & 0x3F]);
                out.write(padding);
                break;
        }

        return outLen;
    }

    public int decode(String data, OutputStream out) throws IOException {
        int end = data.length();
        // Trailing pad characters carry no data, so they are cut off before decoding.
        while (end > 0 && data.charAt(end - 1) == padding) {
            end--;
        }
        int outLen = 0, bits = 0, count = 0;
        for (int i = 0; i < end; i++) {
            // Only the low count bits of the accumulator are still unwritten, and & 0xFF masks off
            // older ones; after 'T' and 'W' (19, 22) count is 12, byte 77 is written and count
            // drops to 4. Older bits shifting out of the int do no harm because only the low bits
            // are read.
            bits = (bits << 6) | decodeTable[data.charAt(i)];
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xFF);
                outLen++;
            }
        }
        // Returns the number of bytes written; fewer than eight leftover bits at the end are
        // dropped.
        return outLen;
    }
}
