package io.bretty.console.view;

/**
 * Stand-in for the console-view library's view settings (see AbstractView).
 */
public class ViewConfig {
    String actionSuccessfulMessage = "Action succeeded";
    String actionFailedMessage = "Action failed";
    String menuSelectionMessage = "Please select: ";
    String invalidSelectionMessage = "Invalid selection";
    String pauseMessage = "Press Enter to continue...";

    public static class Builder {
        private ViewConfig config = new ViewConfig();

        public Builder setActionSuccessfulMessage(String message) {
            config.actionSuccessfulMessage = message;
            return this;
        }

        public ViewConfig build() {
            return config;
        }
    }
}
