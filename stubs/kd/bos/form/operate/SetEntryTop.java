/* Stand-in for the host platform's SetEntryTop: moves the selected rows of an entry grid to the top, keeping them selected. */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class SetEntryTop {

    private final String entryKey;
    private final IFormView view;

    public SetEntryTop(String entryKey, IFormView view) {
        this.entryKey = entryKey;
        this.view = view;
    }

    public void invokeOperation() {
        move(entryKey, view, true);
    }

    static void move(String entryKey, IFormView view, boolean top) {
        EntryGrid grid = view.getControl(entryKey);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        List<DynamicObject> moved = new ArrayList<>();
        Arrays.stream(grid.getSelectRows()).sorted().distinct().filter(i -> i >= 0 && i < rows.size())
                .forEach(i -> moved.add(rows.get(i)));
        rows.removeAll(moved);
        int start = top ? 0 : rows.size();
        rows.addAll(start, moved);
        grid.selectRows(IntStream.range(start, start + moved.size()).toArray());
    }
}
