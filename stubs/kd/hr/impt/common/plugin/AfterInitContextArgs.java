/*
 * Stand-in for the HR base platform's AfterInitContextArgs: records the import settings a plug-in
 * makes (entity id -> field -> import attribute of extra references; sequence in store).
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

public class AfterInitContextArgs {

    private Map<String, Map<String, String>> extF7Imptattrs;
    private boolean enableSequenceInstore;

    public Map<String, Map<String, String>> getExtF7Imptattrs() {
        return extF7Imptattrs;
    }

    public void setExtF7Imptattrs(Map<String, Map<String, String>> extF7Imptattrs) {
        this.extF7Imptattrs = extF7Imptattrs;
    }

    public boolean isEnableSequenceInstore() {
        return enableSequenceInstore;
    }

    public void setEnableSequenceInstore(boolean enableSequenceInstore) {
        this.enableSequenceInstore = enableSequenceInstore;
    }
}
