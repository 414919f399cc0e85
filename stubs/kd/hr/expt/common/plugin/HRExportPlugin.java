/*
 * Stand-in for the HR base platform's HRExportPlugin: the hooks of the export engine, after the
 * rows are queried and before they are written; each is a no-op unless overridden.
 */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
