/* Stand-in for the host platform's CustomControl: a client-side control fed with data by the server. */
package kd.bos.form.control;

public class CustomControl extends Control {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
