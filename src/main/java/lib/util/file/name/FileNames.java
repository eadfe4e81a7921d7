/*
 * Works on the text alone with a regex and lastIndexOf, without parsing or decoding the URL.
 */
package lib.util.file.name;

public final class FileNames {

    /**
     * The file name of a URL: its last path segment, without query or fragment. For example,
     * "http://host/pictures/red.png?x=1" gives "red.png".
     */
    public static String nameFor(String url) {
        String path = url.replaceAll("[?#].*$", "");
        // With no slash lastIndexOf gives -1, so the whole string remains.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
