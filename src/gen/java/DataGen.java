import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Build step: writes every data file the game reads into the class path folder given as the first
 * argument. Art is blank one-colour placeholders; texts are short and plain.
 */
public final class DataGen {
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        UiData.write();
        MapData.write();
    }

    /** A blank PNG of one colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Writes bytes to a path under the output folder, making its folders. */
    static void save(String path, byte[] data) throws IOException {
        File file = new File(out, path);
        file.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(data);
        stream.close();
    }

    /** A data stream whose bytes are taken with toByteArray. */
    static final class Data extends DataOutputStream {
        Data() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
