package za.co.pelbeto.constants.actions;

/**
 * What a farm update announces.
 */
public enum FarmAction {
    AddScannerAction,
    DeleteScannerAction
}
