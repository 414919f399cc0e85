/*
 * Stand-in for the HR base platform's HRImportPlugin: the hooks of the import engine, in the order
 * it calls them (start page, template header, context, existing data, validators, validation,
 * save, completion); each is a no-op unless overridden.
 */
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {

    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }

    default void afterImportComplete(AfterImportCompleteArgs args) {
    }
}
