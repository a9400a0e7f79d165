package io.bretty.console.view;

/**
 * Stand-in for the console-view library's action (see AbstractView): shows its running title,
 * runs executeCustomAction, then goes back.
 */
public abstract class ActionView extends AbstractView {

    public ActionView(String runningTitle, String nameInParentMenu) {
        super(runningTitle, nameInParentMenu);
    }

    public ActionView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
        super(runningTitle, nameInParentMenu, viewConfig);
    }

    public abstract void executeCustomAction();

    @Override
    public void display() {
        System.out.println();
        System.out.println(runningTitle);
        executeCustomAction();
        goBack();
    }

    protected void actionSuccessful() {
        System.out.println(viewConfig.actionSuccessfulMessage);
    }

    protected void actionFailed() {
        System.out.println(viewConfig.actionFailedMessage);
    }
}
