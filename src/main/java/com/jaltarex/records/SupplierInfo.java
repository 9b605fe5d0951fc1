/*
 * One supplier's name, contact e-mails and phones, website and description.
 */
package com.jaltarex.records;

import java.util.List;

public record SupplierInfo(String companyName, List<String> emails, List<String> phoneNumbers, String website, String description) { }
