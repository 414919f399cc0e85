/*
 * Stand-in for the HR base platform's AfterImportCompleteArgs: the import has finished.
 */
package kd.hr.impt.common.plugin;

public class AfterImportCompleteArgs {
}
