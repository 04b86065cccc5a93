package urlutil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decodes the path part of a URL.
 */
public final class UrlUtils {
    public static String decodeUrlPath(String path) {
        try {
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return path;
        }
    }

    /**
     * The last segment of the decoded path, so "/fw/a%20b.bin" gives "a b.bin".
     */
    public static String decodeFileName(String path) {
        String decoded = decodeUrlPath(path);
        return decoded.substring(decoded.lastIndexOf('/') + 1);
    }
}
