/*
 * Wraps the supplier list carried by one search notification.
 */
package com.jaltarex.records;

import java.util.List;

public record SearchResult(List<SupplierInfo> supplierInfoList) { }
