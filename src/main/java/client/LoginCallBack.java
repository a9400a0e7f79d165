package client;

/**
 * Callbacks the login code uses to re-enable connecting and show the window.
 */
public interface LoginCallBack {
	/*
	 * call back function to enable the connect button
	 */
	void enableConnectBtn();

	/*
	 * call back function to show the window
	 */
	void showWindow();
}
