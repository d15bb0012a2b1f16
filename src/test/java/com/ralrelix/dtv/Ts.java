package com.ralrelix.dtv;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Builds transport stream packets, PSI sections and PES packets for the tests. */
final class Ts {
    private Ts() {
    }

    /** One 188-byte packet: payload only, the rest stuffed with 0xff. */
    static byte[] packet(int pid, boolean start, int scrambling, byte[] payload) {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xff);
        p[0] = 0x47;
        p[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
        p[2] = (byte) pid;
        p[3] = (byte) (scrambling << 6 | 0x10);
        System.arraycopy(payload, 0, p, 4, payload.length);
        return p;
    }

    /** A unit split over as many packets as it needs; PSI gets a pointer_field of 0. */
    static byte[] packets(int pid, boolean psi, byte[] unit) {
        byte[] data = psi ? concat(new byte[1], unit) : unit;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += 184) {
            out.writeBytes(packet(pid, off == 0, 0, Arrays.copyOfRange(data, off, Math.min(off + 184, data.length))));
        }
        return out.toByteArray();
    }

    /** A long-form section (section_syntax_indicator 1) with its CRC-32. */
    static byte[] section(int tableId, int extension, byte[] data) {
        int length = 5 + data.length + 4;
        byte[] head = { (byte) tableId, (byte) (0xb0 | length >> 8), (byte) length, (byte) (extension >> 8),
                (byte) extension, (byte) 0xc1, 0, 0 };
        byte[] s = concat(head, data, new byte[4]);
        int crc = crc32(s, s.length - 4);
        for (int i = 0; i < 4; i++) {
            s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        }
        return s;
    }

    /** A PES packet with a PTS; open-ended (PES_packet_length 0) when asked. */
    static byte[] pes(int streamId, long pts, byte[] data, boolean openEnded) {
        int length = openEnded ? 0 : 8 + data.length;
        byte[] head = { 0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0e), (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7),
                (byte) (pts << 1 | 1) };
        return concat(head, data);
    }

    static int crc32(byte[] b, int len) {
        int crc = 0xffffffff;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xff) << 24;
            for (int k = 0; k < 8; k++) {
                crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
            }
        }
        return crc;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}
