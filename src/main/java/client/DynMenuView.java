package client;

import io.bretty.console.view.MenuView;
import io.bretty.console.view.ViewConfig;

/**
 * Console menu that runs dynamic() before each display, so its items can follow the settings.
 */
public abstract class DynMenuView extends MenuView {

    public DynMenuView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
        super(runningTitle, nameInParentMenu, viewConfig);
    }

    public abstract void dynamic();

    @Override
    public void display() {
        dynamic();
        super.display();
    }
}
