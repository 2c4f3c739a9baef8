/*
 * Opens a URL in an external browser by running platform commands, and makes a second try when the
 * first one throws. On Windows it runs the rundll32 URL handler. Elsewhere it sends the URL to a
 * running netscape and starts a new netscape if that call exits non-zero. A Throwable from that
 * first try leads to a second try chosen by os.name: the Mac FileManager class through reflection,
 * rundll32 again, or the first Unix browser that which finds. A failure in the second try is
 * raised as a RuntimeException with a formatted message.
 */
package com.xj.anylogic.engine.internal.support;

import java.lang.reflect.Method;

public final class BrowserLauncher
{
    private final static String WINDOWS = "Windows"; //$NON-NLS-1$
    private final static String RUNDLL32 = "rundll32"; //$NON-NLS-1$
    private final static String URL_HANDLER_ARG = "url.dll,FileProtocolHandler"; //$NON-NLS-1$
    private final static String NETSCAPE = "netscape"; //$NON-NLS-1$
    private final static String NETSCAPE_REMOTE_ARG = "-remote openURL"; //$NON-NLS-1$

    public static void openUrl(String url) {
    	final boolean isWindows = isWindows();
    	final Process process;
        try {
            if (isWindows) {
                // For Windows platform
                final String[] cmd = {RUNDLL32, URL_HANDLER_ARG, url};
                process = Runtime.getRuntime().exec(cmd);
                return;
                
            } else {
                // Try netscape if remote
                final String[] remoteArgs = NETSCAPE_REMOTE_ARG.split(" "); //$NON-NLS-1$
                String[] cmd =
                	{NETSCAPE, remoteArgs[0], remoteArgs[1] + "(" + url + ")"};
                process = Runtime.getRuntime().exec(cmd);
                try {
					// Blocks until the remote call ends. A zero exit means a running browser took
					// the URL; otherwise a new netscape is started with the URL and not waited on.
					// An interrupt here only prints the message to standard error.
					final int exitCode = process.waitFor();
					if (exitCode == 0) {
						return;
					}
	                cmd = new String[] {NETSCAPE, url};
	                Runtime.getRuntime().exec(cmd);
				} catch (InterruptedException e1) {
					System.err.println(String.format(Messages.browserLaunchErrorFormat, e1.getLocalizedMessage()));
				}
            }
        } catch (Throwable e) {
        	
        	EngineHelpers.rethrowIfThreadDeath(e);
            
            // os.name may be null here; startsWith then throws inside the inner try and ends up as
            // the RuntimeException below.
            final String os = System.getProperty("os.name"); //$NON-NLS-1$
            try {
                if (os.startsWith("Mac OS")) { //$NON-NLS-1$
                    final Class<?> fileMgr = Class.forName("com.apple.eio.FileManager"); //$NON-NLS-1$
                    final Method openURL = fileMgr.getDeclaredMethod("openURL", new Class<?>[] {String.class}); //$NON-NLS-1$
                    openURL.invoke(null, new Object[] {url});
                    return;
                    
                } else if (os.startsWith("Windows")) { //$NON-NLS-1$
                    Runtime.getRuntime().exec(new String[] {RUNDLL32, URL_HANDLER_ARG, url});
                    return;
                    
                } else { //assume Unix or Linux
                    final String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape"}; //$NON-NLS-1$
                    String browser = null;
                    for (int count=0; count < browsers.length; count++) {
                    	// browser is set only after a launch, so the pass after the first browser
                    	// found returns, and only that one browser is started.
                    	if (browser != null) {
                    		return;
                    	}
                    	if (Runtime
                    		.getRuntime()
                    		.exec(new String[] {"which", browsers[count]})
                    		.waitFor() == 0) {
                    		browser = browsers[count];
                    		if (browser == null) {
                    			throw new Exception(Messages.browserNotFoundMessage);
                    		}
                    		Runtime.getRuntime().exec(new String[] {browser, url});
                    	}
                    }
                    return;
                }
            } catch (Throwable ee) {
                EngineHelpers.rethrowIfThreadDeath(ee);
                throw new RuntimeException(String.format(Messages.browserLaunchErrorFormat, ee.getLocalizedMessage()));
            }
        }
    }
    
    /**
     * An unset os.name counts as not Windows.
     */
    private static boolean isWindows() {
    	final String os = System.getProperty("os.name"); //$NON-NLS-1$
		return os != null && os.startsWith(WINDOWS);
	}
    
}
