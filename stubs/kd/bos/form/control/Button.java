/* Stand-in for the host platform's Button: a control that reports clicks to its click listeners. */
package kd.bos.form.control;

public class Button extends Control {
}
