/* Stand-in for the host platform's Html control: shows an HTML text. */
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    public String getConent() {
        return content;
    }
}
