/*
 * Stand-in for the host platform (kd.bos), which no registry serves: the user's number format.
 */
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    /**
     * userId is ignored: every user gets the same default format.
     */
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
