/*
 * Turns a pushed byte payload into a SearchResult through one shared Jackson mapper, returning
 * empty when there is nothing to show.
 */
package com.jaltarex.common.decoder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltarex.records.SearchResult;

import java.io.IOException;
import java.util.Optional;

/**
 * Reads the search-result notifications that the server pushes (UTF-8 JSON of a SearchResult).
 */
public class SearchDataDeserializer {

    private static final SearchDataDeserializer INSTANCE = new SearchDataDeserializer();

    private final ObjectMapper mapper = new ObjectMapper();

    private SearchDataDeserializer() {}

    public static SearchDataDeserializer getInstance() {
        return INSTANCE;
    }

    public Optional<SearchResult> extractSearchData(byte[] payload) throws IOException {
        SearchResult searchResult = mapper.readValue(payload, SearchResult.class);
        // A JSON null, a missing list or an empty list all count as no result; malformed JSON
        // instead throws IOException from readValue.
        if (searchResult == null || searchResult.supplierInfoList() == null || searchResult.supplierInfoList().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(searchResult);
    }
}
