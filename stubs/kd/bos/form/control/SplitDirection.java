/* Stand-in for the host platform's SplitDirection: a panel of a split container. */
package kd.bos.form.control;

public enum SplitDirection {
    left
}
