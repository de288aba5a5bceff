package com.oblatix.yurikanan.common;

import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.SignaturePackaging;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

/**
 * Conversions between the texts of the window's controls and the values the signing needs.
 */
public class Utility {

    /**
     * The date and time written in the visible PAdES stamp.
     */
    public static String getDateTime() {
        // A new SimpleDateFormat on each call, since the class is not thread-safe. The day comes
        // first.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }

    public static String getFileExtension(String path) {
        return FilenameUtils.getExtension(path);
    }

    /**
     * The file name with its extension, without the folder.
     */
    public static String getFileName(String path) {
        return FilenameUtils.getName(path);
    }

    /**
     * Writes a copy of the image, its longer side scaled to size, to a temporary file with the same
     * extension and returns its path; null when the file is no readable image.
     */
    public static String getImageResize(String path, int size) {
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                return null;
            }
            // Example: a 400×200 image with size 100 gives scale 0.25 and 100×50. A smaller image
            // is scaled up.
            double scale = (double) size / Math.max(image.getWidth(), image.getHeight());
            // Math.max(1, …) keeps a thin side from rounding to 0, which BufferedImage rejects.
            // Example: 1000×2 to size 100 gives 0.2, which becomes 1.
            int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
            // An opaque source gets RGB. Anything else gets ARGB so its transparency is kept.
            BufferedImage resized = new BufferedImage(width, height,
                    image.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = resized.createGraphics();
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            String extension = getFileExtension(path);
            // The temporary file keeps the source's extension, which is also the format name
            // handed to ImageIO.write.
            File resizedFile = File.createTempFile("rubrica", "." + extension);
            ImageIO.write(resized, extension, resizedFile);
            return resizedFile.getAbsolutePath();
        } catch (IOException ex) {
            Logger.exception(ex);
            return null;
        }
    }

    public static Driver getDriver(String description) {
        // valueOf throws IllegalArgumentException for any text that is not a Driver constant's
        // name.
        return Driver.valueOf(description);
    }

    /**
     * "Enveloped", "Enveloping" or "Detached", the texts of the packaging radios.
     */
    public static SignaturePackaging getSignaturePackaging(String text) {
        // Upper-cased to match the enum constants, e.g. "Detached" to DETACHED.
        return SignaturePackaging.valueOf(text.toUpperCase());
    }

    /**
     * The authority chosen in the timestamp combo; null for "Ninguno", which means no timestamp.
     */
    public static TimeStamping getTimeStamping(String text) {
        // Any text that is neither "Ninguno" nor a constant's name throws from valueOf.
        return text.equals(TimeStamping.Ninguno.toString()) ? null : TimeStamping.valueOf(text);
    }

    public static DigestAlgorithm getDigestAlgorithm(String text) {
        return DigestAlgorithm.forName(text);
    }
}
