package com.jaltarex.agent.helper;

import com.jaltarex.common.CommonConfigUtils;
import com.jaltarex.common.models.UserContextHolder;
import com.jaltarex.postgresql.ProviderType;

import java.awt.Desktop;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;

public class EmailConnectionHelper {

    /**
     * This is created eagerly once and shared.
     */
    private static final EmailConnectionHelper INSTANCE = new EmailConnectionHelper();
    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();

    private EmailConnectionHelper(){}

    public static EmailConnectionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Redirects the user to the email provider's authentication page.
     * Determines the appropriate URL based on the selected provider and opens it in the default browser.
     */
    public void openEmailConnection(UserContextHolder contextHolder, ProviderType providerType) {
        try {
            String email = URLEncoder.encode(contextHolder.getEmail(), StandardCharsets.UTF_8);
            String url = this.getProviderUrl(providerType, email);

            // Where browsing is unsupported, nothing opens and no error is raised.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            }

        } catch (Exception e) {
            // URI syntax and I/O errors are rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Called from controller to replace text in button with the correct image for the specific email provider.
     *
     * @param emailConnectionButton General button which should contain image replacing text.
     * @param providerType Type of the email provider.
     */
    public void addImageToEmailConnectionButton(Button emailConnectionButton, ProviderType providerType) {

        // A null stream leaves the button unchanged, with text only.
        InputStream imageStream = getProviderImage(providerType);

        if(imageStream != null) {
            Image providerImage = new Image(imageStream);
            ImageView imageView = new ImageView(providerImage);
            imageView.setFitWidth(30);
            imageView.setFitHeight(30);
            imageView.setPreserveRatio(true);

            // The width follows its content, and the minimum equals that width, so the icon and
            // text are never squeezed.
            emailConnectionButton.setPrefWidth(Region.USE_COMPUTED_SIZE);
            emailConnectionButton.setMinWidth(Region.USE_PREF_SIZE);
            emailConnectionButton.setGraphic(imageView);
            emailConnectionButton.setContentDisplay(ContentDisplay.RIGHT);
            emailConnectionButton.setGraphicTextGap(8);
        }

    }

    /**
     * Helper method to retrieve correct oauth endpoint depending on the provider type.
     *
     * @param providerType Type of the email provider.
     * @param email Email of current user.
     *
     * @return String with parameterized URL for oauth endpoint.
     */
    private String getProviderUrl(ProviderType providerType, String email){

        // Both branches pass the encoded email, under the query names userId and email. The
        // configured base URL is used as a format string, so any % in it would be read as a
        // specifier.
        return switch (providerType){

            case GOOGLE -> String.format(configUtils.getString("url.api.auth.google.connect")
                    .concat("?userId=%s"), email);

            case MICROSOFT -> String.format(configUtils.getString("url.api.auth.microsoft.connect")
                    .concat("?email=%s"), email);

            // DEFAULT has no endpoint, so opening a connection for it always throws.
            case DEFAULT -> throw new RuntimeException("Provider type not supported");

        };

    }

    /**
     * Helper method which provides an image depending on the email provider selected by the user.
     *
     * @param providerType Type of the email provider.
     *
     * @return InputStream of the provider image, or null if the resource is missing.
     */
    private InputStream getProviderImage(ProviderType providerType){

        return switch (providerType){

            // DEFAULT still gets the Gmail image, even though getProviderUrl rejects it.
            case GOOGLE, DEFAULT -> getClass().getResourceAsStream("/com/jaltarex/agent/images/gmail.png");

            case MICROSOFT -> getClass().getResourceAsStream("/com/jaltarex/agent/images/outlook.png");

        };

    }

}
