// Stand-in for the android-remote-stacktrace library (not served by any registry): on an uncaught
// exception it posts the stack trace to the given url, then hands the exception on to the handler
// that was there before.
package com.nullwire.trace;

import android.content.Context;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionHandler {
    private ExceptionHandler() {
    }

    public static boolean register(final Context context, final String url) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof Poster) {
            ((Poster) previous).url = url;
            return false;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Poster(context.getPackageName(), url, previous));
        return false;
    }

    static class Poster implements Thread.UncaughtExceptionHandler {
        final String packageName;
        final Thread.UncaughtExceptionHandler previous;
        volatile String url;

        Poster(String packageName, String url, Thread.UncaughtExceptionHandler previous) {
            this.packageName = packageName;
            this.url = url;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            final StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            Thread post = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setDoOutput(true);
                        String body = "package_name=" + URLEncoder.encode(packageName, "UTF-8")
                                + "&stacktrace=" + URLEncoder.encode(trace.toString(), "UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (Exception ignored) {
                        // no report this time
                    }
                }
            });
            post.start();
            try {
                post.join(10000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            if (previous != null) previous.uncaughtException(thread, e);
        }
    }
}
