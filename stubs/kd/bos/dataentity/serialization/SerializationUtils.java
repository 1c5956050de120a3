/*
 * Stand-in for the host platform (kd.bos), which no registry serves: JSON text of a value,
 * handed on to Gson.
 */
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return new Gson().toJson(value);
    }
}
