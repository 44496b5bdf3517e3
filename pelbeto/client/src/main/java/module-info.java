/**
 * Exports the barcode, farm and packing-shed model; Lombok is needed only at compile time.
 */
module za.co.pelbeto.client {
    requires static lombok;

    exports za.co.pelbeto.client.barcodes;
    exports za.co.pelbeto.client.farms;
    exports za.co.pelbeto.client.packshed;
}
