/*
 * Stand-in for the host platform (kd.bos), which no registry serves: how a DataSet join keeps
 * rows.
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
