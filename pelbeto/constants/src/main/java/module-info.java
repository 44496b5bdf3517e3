/**
 * Exports the action constants; Lombok is needed only at compile time.
 */
module za.co.pelbeto.constants {
    requires static lombok;

    exports za.co.pelbeto.constants.actions;
}
