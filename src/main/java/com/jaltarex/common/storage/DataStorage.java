/*
 * A static, synchronized observable map collects each batch of supplier results; JavaFX listeners
 * registered on it are notified whenever a batch is added.
 */
package com.jaltarex.common.storage;

import com.jaltarex.records.SupplierInfo;

import java.time.OffsetDateTime;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/**
 * Supplier search results received in this session, keyed by the time they arrived.
 */
public class DataStorage {

    private static final ObservableMap<OffsetDateTime, List<SupplierInfo>> MAP_SUPPLIER_INFOS =
            FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());

    private DataStorage() {}

    public static ObservableMap<OffsetDateTime, List<SupplierInfo>> getMapSupplierInfos() {
        return MAP_SUPPLIER_INFOS;
    }

    public static void addSupplierInfo(List<SupplierInfo> supplierInfos) {
        // Keyed by arrival time, so two batches stored at the same OffsetDateTime replace one
        // another.
        MAP_SUPPLIER_INFOS.put(OffsetDateTime.now(), supplierInfos);
    }
}
