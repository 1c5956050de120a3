/*
 * Stand-in for the host platform (kd.bos), which no registry serves: an application's
 * parameters, as set in the stand-in store; an unset one reads as null.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.standin.StandInStore;

public class AppParameterServiceHelper {

    public static Object getParameter(String appId, String name) {
        return StandInStore.getAppParameter(appId, name);
    }
}
