/*
 * Stand-in for the HR base platform's BeforeCreateHeaderColumnEventArgs: the live header formats
 * of the import template being built.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;

public class BeforeCreateHeaderColumnEventArgs {

    private final List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
