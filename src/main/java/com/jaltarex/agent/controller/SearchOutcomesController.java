package com.jaltarex.agent.controller;

import com.jaltarex.agent.helper.SwitchHelper;
import com.jaltarex.records.SupplierInfo;

import java.awt.Desktop;
import java.net.URI;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.ObservableMap;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.Element;
import org.w3c.dom.events.EventTarget;

/**
 * Controller class for the Search Outcomes view. Manages web content
 * display and navigation operations.
 *
 * <p>This controller handles two main functions:</p>
 *
 * <ul>
 * <li><b>Navigation setup:</b>Configures a click handler on the loaded document
 * that opens links in the system browser.</li>
 *
 * <li><b>Search Results Display:</b>
 *  - Manages the display of search results in the WebView component
 *     - Formats and presents data from SupplierInfo records as HTML tables
 *     - Supports displaying multiple search sessions organized by timestamp
 * </li>
 * </ul>
 */
public class SearchOutcomesController {

    @FXML
    private BorderPane root;

    @FXML
    private WebView webView;

    private WebEngine engine;

    @FXML
    public void initialize(){
        setupWebView();
    }

    /**
     * Handles the navigation back to the main chat view.
     */
    @FXML
    public void handleMainChat(){
        SwitchHelper.switchToMainChat(root);
    }

    /**
     * Processes and displays search outcomes in the WebView.
     * Takes a map of search results and delegates the display operation.
     *
     * @param mapSupplierInfos A map of searched time and corresponding supplier information
     */
    public void handleSearchOutcomes(ObservableMap<OffsetDateTime, List<SupplierInfo>> mapSupplierInfos) {
        // An empty map leaves whatever was loaded before on screen.
        if(!mapSupplierInfos.isEmpty()){
            displayData(mapSupplierInfos);
        }
    }

    /**
     * Configures the WebView to handle hyperlink clicks by opening URLs in the default browser.
     * Sets up a listener that intercepts link clicks and prevents navigation within the WebView instead.
     */
    public void setupWebView() {

        // Without this guard, a second call would register another load listener, and every link
        // would then open once per listener.
        if(engine != null) return;

        engine = webView.getEngine();

        //add listener for links decorator
        engine.getLoadWorker().stateProperty().addListener(
                (obs, oldState, newState) -> {

                    // This runs after every load. Each loadContent call builds a new document, so
                    // the click listener is attached to each new document in turn.
                    if (newState == Worker.State.SUCCEEDED) {

                        var doc = engine.getDocument();
                        var target = (EventTarget) doc;

                        //listen to click events on ALL (a href) elements
                        target.addEventListener("click", evt -> {
                            String href =
                                    ((Element) evt.getTarget())
                                            .getAttribute("href");

                            if (Objects.nonNull(href) && !href.isEmpty()) {
                                // Cancelling the default action keeps the WebView on the results
                                // page. Both mailto and website links go to the system handler
                                // instead.
                                evt.preventDefault();   // stop WebView from navigating
                                try {
                                    Desktop.getDesktop().browse(new URI(href));   // open in system browser
                                } catch (Exception e) {
                                    // Checked errors from the URI parse or browse are rethrown
                                    // unchecked inside the FX event handler.
                                    throw new RuntimeException(e);
                                }
                            }
                        }, false);
                    }
                });
    }

    /**
     * Loads dynamically constructed HTML into the webview, newest search first.
     *
     * @param mapSupplierInfos A map of searched time and corresponding supplier information
     */
    private void displayData(ObservableMap<OffsetDateTime, List<SupplierInfo>> mapSupplierInfos) {

        if(webView != null){

            // Keys are compared in reverse, so the latest search time is rendered at the top.
            List<Map.Entry<OffsetDateTime, List<SupplierInfo>>> entries = mapSupplierInfos.entrySet().stream()
                            .sorted((e1, e2) -> e2.getKey().compareTo(e1.getKey()))
                            .toList();

            // Loading new content replaces the whole document and fires SUCCEEDED, which
            // reattaches the link listener.
            webView.getEngine().loadContent(buildHtml(entries));

        }

    }

    /**
     * Helper method to create the final result HTML.
     * Creates a full in-memory html structure styled from HTML+CSS.
     *
     * @param entries List of searched time and corresponding supplier information
     * @return A string with final html result
     */
    private String buildHtml(List<Map.Entry<OffsetDateTime, List<SupplierInfo>>> entries) {

        var sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><style>")
                .append("body { font-family: 'Segoe UI', sans-serif; background-color: #0d1117; color: #c9d1d9; padding: 20px; }")
                .append("h2 { color: #58a6ff; margin-top: 24px; margin-bottom: 12px; }")
                .append("table { width: 100%; border-collapse: collapse; border: 1px solid #30363d; margin-bottom: 24px; }")
                .append("th { background-color: #161b22; padding: 12px; text-align: left; border-bottom: 2px solid #30363d; color: #f0f6fc; }")
                .append("td { padding: 12px; border-bottom: 1px solid #30363d; vertical-align: top; }")
                .append(".email-link { color: #58a6ff; text-decoration: none; display: block; }")
                .append(".email-link:hover { text-decoration: underline; }")
                .append("</style></head><body>");

        for (var entry : entries) {
            OffsetDateTime dateTime = entry.getKey();
            List<SupplierInfo> supplierInfos = entry.getValue();

            // The key's own local time is shown as 19 characters, with no offset. Two times with
            // different offsets are not converted to a common zone.
            sb.append("<h2>Search Results Time: ")
                    .append(dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                    .append("</h2>");

            sb.append("<table><thead><tr>")
                    .append("<th>Company</th>")
                    .append("<th>Contact Details</th>")
                    .append("<th>Website</th>")
                    .append("<th>Description</th>")
                    .append("</tr></thead><tbody>");

            for (SupplierInfo supplier : supplierInfos) {
                sb.append("<tr>")
                        .append("<td><strong>").append(supplier.companyName() != null ? escapeHtml(supplier.companyName()) : "N/A").append("</strong></td>")
                        .append("<td>");

                sb.append("<strong>Email:</strong>");
                if (supplier.emails() != null && !supplier.emails().isEmpty()) {
                    for (String email : supplier.emails()) {
                        // The escaped value is decoded by the HTML parser, so getAttribute in the
                        // click handler sees the raw address.
                        sb.append("<a class='email-link' href='mailto:").append(escapeHtml(email)).append("'>")
                                .append(escapeHtml(email))
                                .append("</a>");
                    }
                } else {
                    sb.append("<div>N/A</div>");
                }

                sb.append("<br><strong>Phone:</strong>");
                if (supplier.phoneNumbers() != null && !supplier.phoneNumbers().isEmpty()) {
                    for (String phoneNumber : supplier.phoneNumbers()) {
                        // Null entries inside the list show as N/A rather than being skipped.
                        sb.append("<div>").append(phoneNumber != null ? escapeHtml(phoneNumber) : "N/A").append("</div>");
                    }
                } else {
                    sb.append("<div>N/A</div>");
                }

                sb.append("</td>");
                sb.append("<td>");
                if (supplier.website() != null && !supplier.website().isBlank()) {
                    // The click handler intercepts this before target='_blank' applies. The value
                    // must also parse as a URI there.
                    sb.append("<a href='").append(escapeHtml(supplier.website()))
                            .append("' class='email-link' target='_blank'>Visit Site</a>");
                } else {
                    sb.append("N/A");
                }
                sb.append("</td>");
                // A missing description gives an empty cell, not N/A.
                sb.append("<td>").append(supplier.description() != null ? escapeHtml(supplier.description()) : "").append("</td>");
                sb.append("</tr>");
            }
            sb.append("</tbody></table>");
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Escapes HTML special characters so that supplier data is rendered as plain text.
     */
    private static String escapeHtml(String value) {
        // Null passes through unchanged for callers that check nulls themselves.
        if (value == null) {
            return null;
        }
        // & must be replaced first. Otherwise "<" would become "&amp;lt;" instead of "&lt;".
        // Single quotes are escaped because the attributes above are single-quoted.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

}
