package io.bretty.console.view;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the console-view library's menu (see AbstractView): prints its running title
 * and its items numbered, reads a choice and shows that item; 0 goes back.
 */
public class MenuView extends AbstractView {
    protected List<AbstractView> menuItems = new ArrayList<>();

    public MenuView(String runningTitle, String nameInParentMenu) {
        super(runningTitle, nameInParentMenu);
    }

    public MenuView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
        super(runningTitle, nameInParentMenu, viewConfig);
    }

    public void addMenuItem(AbstractView view) {
        view.parentView = this;
        menuItems.add(view);
    }

    @Override
    public void display() {
        System.out.println();
        System.out.println(runningTitle);
        for (int i = 0; i < menuItems.size(); i++) {
            System.out.printf("%d) %s%n", i + 1, menuItems.get(i).nameInParentMenu);
        }
        System.out.printf("0) %s%n", parentView == null ? "Quit" : "Back");

        String input = prompt(viewConfig.menuSelectionMessage);
        int choice;
        try {
            choice = (input == null) ? 0 : Integer.parseInt(input.trim());
        } catch (NumberFormatException e) {
            choice = -1;
        }
        if (choice == 0) {
            goBack();
        } else if (choice > 0 && choice <= menuItems.size()) {
            menuItems.get(choice - 1).display();
        } else {
            System.out.println(viewConfig.invalidSelectionMessage);
            display();
        }
    }
}
