// Part of the stand-in for the app's server: draws a captcha code as seven-segment digits into a grey PNG, with no AWT.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    /** Segments a-g (bits 0-6) lit for each digit. */
    private static final int[] SEGMENTS = {63, 6, 91, 79, 102, 109, 125, 7, 127, 111};
    private static final int W = 14, H = 24, T = 3, GAP = 8, MARGIN = 8;

    private Png() {
    }

    static byte[] code(String digits) throws IOException {
        int width = 2 * MARGIN + digits.length() * (W + GAP), height = H + 2 * MARGIN;
        byte[][] px = new byte[height][width];
        for (byte[] row : px) {
            java.util.Arrays.fill(row, (byte) 235);
        }
        for (int i = 0; i < width * height / 12; i++) {
            px[Server.RANDOM.nextInt(height)][Server.RANDOM.nextInt(width)] = (byte) (150 + Server.RANDOM.nextInt(60));
        }
        for (int d = 0; d < digits.length(); d++) {
            int x = MARGIN + d * (W + GAP), y = MARGIN + Server.RANDOM.nextInt(5) - 2, segs = SEGMENTS[digits.charAt(d) - '0'];
            int[][] rects = {{0, 0, W, T}, {W - T, 0, T, H / 2}, {W - T, H / 2, T, H / 2}, {0, H - T, W, T}, {0, H / 2, T, H / 2},
                    {0, 0, T, H / 2}, {0, (H - T) / 2, W, T}};
            for (int s = 0; s < 7; s++) {
                if ((segs >> s & 1) == 1) {
                    for (int py = 0; py < rects[s][3]; py++) {
                        for (int pxl = 0; pxl < rects[s][2]; pxl++) {
                            px[y + rects[s][1] + py][x + rects[s][0] + pxl] = (byte) 40;
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (byte[] row : px) {
                z.write(0);
                z.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 0, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
