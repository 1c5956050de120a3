/*
 * Stand-in for the host platform (kd.bos), which no registry serves: the kinds of format.
 */
package kd.bos.entity.format;

public enum FormatTypes {
    Currency
}
