/* Stand-in for the host platform's OpenStyle: how a form is shown. */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /** The container the form opens in; the stand-in opens nothing, so it keeps no value. */
    public void setTargetKey(String targetKey) {
    }
}
