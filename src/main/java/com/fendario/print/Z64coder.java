/*
 * encode deflates the chosen slice of bytes, Base64-encodes the result and appends crc16 of that
 * Base64 text, returning ASCII bytes ready to embed in a ZPL graphic command.
 */
package com.fendario.print;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/**
 * ZPL's Z64 encoding of graphic data: the bytes are zlib-compressed, Base64-encoded and written
 * as ":Z64:" + data + ":" + CRC, where CRC is the CRC-16 (CCITT, XModem form) of the Base64 text
 * in 4 hex digits.
 */
public class Z64coder {

    public static byte[] encode(byte[] data, int offset, int length) throws IOException {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format (header and Adler-32); close finishes the
        // stream, so the buffer holds the complete data.
        DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
        deflater.write(data, offset, length);
        deflater.close();

        String base64 = Base64.encodeToString(compressed.toByteArray(), Base64.NO_WRAP);
        // Always four upper-case hex digits; e.g. a CRC of 0x1A2 is written as "01A2".
        String crc = String.format(Locale.US, "%04X", crc16(base64.getBytes(StandardCharsets.US_ASCII)));
        return (":Z64:" + base64 + ":" + crc).getBytes(StandardCharsets.US_ASCII);
    }

    // CRC-16/XMODEM: polynomial 0x1021, initial value 0
    private static int crc16(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            // Each byte enters the high 8 bits; on each of the 8 shifts 0x1021 is XORed in when
            // bit 15 falls out, and the mask keeps 16 bits.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
