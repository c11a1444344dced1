/*
 * Drains an input stream line by line on its own thread. Each line is appended to a list or passed
 * to a listener, depending on which constructor supplied one. start creates and starts the thread
 * that runs run, and join waits for it to finish, so join must come after start or it hits a null
 * thread. Reading stops at end of stream or on an IOException, and then the reader is closed.
 */
package com.selnofen.core.io;

import com.selnofen.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamGobbler implements IStreamGobbler {

    private BufferedReader reader = null;
    /**
     * Appended to from the gobbler thread, so the caller is only guaranteed to see every line
     * after join returns.
     */
    private List<String> lines = null;
    private IOnLineListener listener = null;
    private Thread thread = null;

    static {
        new Logger();
    }

    public StreamGobbler(InputStream inputStream, IOnLineListener listener) throws NullPointerException {
        reader = new BufferedReader(new InputStreamReader(inputStream));
        this.listener = listener;
    }

    public StreamGobbler(InputStream inputStream, List<String> lines) throws NullPointerException {
        reader = new BufferedReader(new InputStreamReader(inputStream));
        this.lines = lines;
    }

    @Override
    public void start() {
        thread = new Thread(this);
        thread.start();

    }

    @Override
    public void join() throws InterruptedException {
        thread.join();
    }

    @Override
    public void run() {
        String line;
        try {

            // An IOException ends the loop silently, the same as reaching end of stream.
            while ((line = reader.readLine()) != null) {
                //add line to lines if not null
                if (lines != null) {
                    lines.add(line);
                }

                //notify listener if not null
                if (listener != null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException e) {
        }

        try {
            reader.close();
        } catch (IOException e) {
        }
    }
}
