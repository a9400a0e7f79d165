/*
 * Runs the bundled server jar as a child java process with the distribute port as its argument,
 * and drains its merged output on a separate thread so the child does not stall on a full pipe.
 * startLocalServer launches the process and the reader. closeLocalServer kills the process and
 * waits for it to exit, then stops the reader; before any start, it does nothing.
 */
package client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Start/Close local server
 */
public class LocalServer {
	private static final int distributePort = 4502;
	private String localServerPath;
	private Process localServer = null;
	private Thread readStd = null;
	private BufferedReader stdIS = null;
	private ProcessBuilder processBuilder;
	
	/**
	 * Define process builder
	 */
	public LocalServer() {
		// The jar path is the program directory followed by LocalServer and CGLServer.jar.
		localServerPath = String.format("%s%sLocalServer%sCGLServer.jar", ProgramPath.getProgramPath(), File.separator, File.separator);
		processBuilder = new ProcessBuilder("java", "-jar", localServerPath, Integer.toString(distributePort));

		// localServerPath is the file, but we want it's parent dir be the working directory
		processBuilder.redirectErrorStream(true);
		processBuilder.directory(new File(localServerPath).getAbsoluteFile().getParentFile()); 
	}
	
	/**
	 * Start local server and drain the jar output
	 * @throws IOException
	 */
	public void startLocalServer() throws IOException {
		try {
			localServer = processBuilder.start();
		} catch (IOException e) {
			Message.printError("#ERROR LOCALSERVER START SERVER ERROR");
			Message.printError(ExceptionUtils.getStackTrace(e));
			throw e;
		}
		readStd = new Thread(() -> {
			stdIS = new BufferedReader(new InputStreamReader(localServer.getInputStream()));
			try {
				while (stdIS.readLine() != null) ;
			} catch (IOException e) {
				Message.printError("#ERROR LOCALSERVER READ ERROR STREAM");
				Message.printError(ExceptionUtils.getStackTrace(e));
			}
		});
		readStd.start();
	}
	
	/**
	 * Close local server
	 */
	public void closeLocalServer() {
		if (localServer != null && localServer.isAlive()) {
			try {
				// waitFor blocks until the killed process has exited; an interrupt simply ends the
				// wait.
				localServer.destroyForcibly().waitFor();
			} catch (InterruptedException e) {
			}
		}
		if (readStd != null && readStd.isAlive()) {
			readStd.interrupt();
			// Closing the stream is what unblocks a pending readLine, since an interrupt does not
			// stop a blocking stream read.
			try {stdIS.close();}catch(IOException e) {Message.printError(ExceptionUtils.getStackTrace(e));}
		}
	}
}
