// Stand-in for the Epson ePOS2 SDK class of this name (no registry serves the SDK): only what the
// app calls, written from its callers. It prints to a plain TCP listener as UTF-8 text: alignment
// and text width are laid out with spaces on a 42-character line, a cut is a visible line.
package com.epson.epos2.printer;

import com.epson.epos2.Epos2Exception;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Printer {
    private static final int LINE_WIDTH = 42;

    private final StringBuilder buffer = new StringBuilder();
    private Socket socket;
    private int align = 0;
    private int width = 1;

    /**
     * Opens a TCP connection to target, "TCP:host[:port]" (port 9100 when left out). timeout is
     * in milliseconds.
     */
    public void connect(String target, int timeout) throws Epos2Exception {
        String[] parts = target.split(":");
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 9100), timeout);
        } catch (IOException | RuntimeException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT, "Could not connect to the printer at " + target);
        }
    }

    public void disconnect() throws Epos2Exception {
        try {
            socket.close();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE, "Could not disconnect from the printer");
        }
    }

    /**
     * 0 left, 1 centre, 2 right; applies to the text added after it.
     */
    public void addTextAlign(int align) throws Epos2Exception {
        this.align = align;
    }

    /**
     * Plain text has one height, so only the width counts: each character takes width columns.
     */
    public void addTextSize(int width, int height) throws Epos2Exception {
        this.width = width;
    }

    public void addText(String text) throws Epos2Exception {
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                buffer.append('\n');
            }

            StringBuilder line = new StringBuilder();
            for (char c : lines[i].toCharArray()) {
                line.append(c);
                for (int w = 1; w < width; w++) {
                    line.append(' ');
                }
            }

            int space = line.length() > 0 ? LINE_WIDTH - line.length() : 0;
            for (int s = 0; s < (align == 1 ? space / 2 : align == 2 ? space : 0); s++) {
                buffer.append(' ');
            }
            buffer.append(line);
        }
    }

    public void addCut(int type) throws Epos2Exception {
        buffer.append("----- cut -----\n");
    }

    /**
     * Writes the collected text and clears it.
     */
    public void sendData(int timeout) throws Epos2Exception {
        try {
            OutputStream stream = socket.getOutputStream();
            stream.write(buffer.toString().getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE, "Could not send to the printer");
        }
        clearCommandBuffer();
    }

    public void clearCommandBuffer() {
        buffer.setLength(0);
    }
}
