/*
 * Console view whose display runs the subclass's action once, then pauses and returns to the
 * parent menu, so every visit to this menu entry performs the action again.
 */
package client;

import io.bretty.console.view.AbstractView;
import io.bretty.console.view.ViewConfig;

public abstract class DynActionView extends AbstractView {

	public DynActionView(String runningTitle, String nameInParentMenu) {
		super(runningTitle, nameInParentMenu);
	}
	public DynActionView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
		super(runningTitle, nameInParentMenu, viewConfig);
	}

	public abstract void action();
    @Override
    public void display() {
        action();

        pause();
        goBack();
    }
    
}
