/*
 * Unpacks images from one resource: a count byte, a table of little-endian 16-bit sizes, then each
 * image's bytes followed by one extra byte. loadImages skips to the entry at start and decodes
 * count images into images from index 0; loadImage uses it to read a single entry.
 */
package Control;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    private static InputStream stream;
    private static byte[] buffer;
    private int[] offsets;

    /**
     * On any failure the stack trace and file name are printed, slots not yet read keep their old
     * values, and the stream is closed in every case.
     */
    public final void loadImages(Image[] images, String fileName, int start, int count) {
        try {
            // Read the table of image sizes
            stream = this.getClass().getResourceAsStream(fileName);
            DataInputStream datains = new DataInputStream(stream);

            int num = datains.readUnsignedByte();
            this.offsets = new int[num];
            for (int i = 0; i < num; i++) {
                byte low = datains.readByte();
                byte high = datains.readByte();
                // Low byte first, masked so it stays unsigned. Example: bytes 0x2C then 0x01 give
                // 300.
                this.offsets[i] = ((high << 8) | (low & 0xFF));
            }

            // Skip the images before the first wanted one, each followed by one extra byte
            for (int i = 0; i < start; i++) {
                // Example: sizes 100 and 200 with start 2 skip 101 and then 201 bytes.
                datains.skip(this.offsets[i] + 1);
            }

            // Read the wanted images
            for (int i = 0; i < count; i++) {
                buffer = new byte[offsets[start + i]];
                datains.readFully(buffer);
                // Slots are filled from 0 whatever start is, so images needs at least count slots.
                images[i] = Image.createImage(buffer, 0, buffer.length);

                // Skip the extra byte after each image
                datains.readByte();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(fileName);
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    public final Image loadImage(String fileName, int index, int count) {
        Image[] images = new Image[1];
        loadImages(images, fileName, index, 1);
        return images[0];
    }
}
