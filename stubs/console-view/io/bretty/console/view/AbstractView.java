package io.bretty.console.view;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Stand-in for the console-view library (io.bretty:console-view), which no registry serves.
 * Only the members this project calls, written from its callers.
 *
 * A view shows itself with display(). goBack() shows the parent view again, and a view with no
 * parent ends the program. Input is read one byte at a time up to the line's end, so no line
 * meant for another reader of standard input is taken.
 */
public abstract class AbstractView {
    protected String runningTitle;
    protected String nameInParentMenu;
    protected ViewConfig viewConfig;
    protected AbstractView parentView;

    public AbstractView(String runningTitle, String nameInParentMenu) {
        this(runningTitle, nameInParentMenu, new ViewConfig.Builder().build());
    }

    public AbstractView(String runningTitle, String nameInParentMenu, ViewConfig viewConfig) {
        this.runningTitle = runningTitle;
        this.nameInParentMenu = nameInParentMenu;
        this.viewConfig = viewConfig;
    }

    public abstract void display();

    protected void goBack() {
        if (parentView != null) {
            parentView.display();
        } else {
            System.exit(0);
        }
    }

    protected void pause() {
        prompt(viewConfig.pauseMessage);
    }

    /**
     * Prints the message and reads one line; null once standard input has ended.
     */
    protected String prompt(String message) {
        System.out.print(message);
        System.out.flush();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = System.in.read()) != '\n') {
                if (b < 0) {
                    if (line.size() == 0) {
                        return null;
                    }
                    break;
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return new String(line.toByteArray(), Charset.defaultCharset());
    }
}
