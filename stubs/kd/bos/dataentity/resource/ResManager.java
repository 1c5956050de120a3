/*
 * Stand-in for the host platform (kd.bos), which no registry serves: resource texts; the text
 * given is the text shown.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return text;
    }
}
