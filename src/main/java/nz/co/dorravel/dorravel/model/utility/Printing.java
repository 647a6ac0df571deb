package nz.co.dorravel.dorravel.model.utility;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.Printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import nz.co.dorravel.dorravel.controllers.Application;
import nz.co.dorravel.dorravel.model.core.Callback;

/**
 * Sends one job to a printer: connects, lets the actions add commands, sends and disconnects, off
 * the main thread.
 */
public class Printing {
    /**
     * Characters on one docket line.
     */
    private static final int LINE_WIDTH = 42;
    private static final int TIMEOUT = 10000;

    // Weak, since cells and screens register but never unregister.
    private static final Set<PrintingListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());
    private static int jobs = 0;

    private final SerializableDeviceInfo deviceInfo;

    public Printing(SerializableDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public static void addPrintingListener(PrintingListener listener) {
        listeners.add(listener);
    }

    public static boolean isPrinting() {
        return jobs > 0;
    }

    public static void findPrinters(DiscoveryListener listener) throws PrintingException {
        try {
            Discovery.start(Application.getCurrent(), new FilterOption(), listener);
        } catch (Epos2Exception e) {
            throw new PrintingException(e);
        }
    }

    public static void ignorePrinters(DiscoveryListener listener) throws PrintingException {
        try {
            Discovery.stop();
        } catch (Epos2Exception e) {
            throw new PrintingException(e);
        }
    }

    /**
     * Each pair becomes one line: the first text on the left, the second on the right, with at
     * least one space between. Lines are joined with "\n", without one at the end.
     */
    public static String formatText(List<Pair<String, String>> lines) {
        List<String> text = new ArrayList<>();
        for (Pair<String, String> line : lines) {
            int leftWidth = Math.max(1, LINE_WIDTH - line.second.length() - 1);
            text.add(String.format(Locale.getDefault(), "%-" + leftWidth + "s %s", line.first, line.second));
        }
        return String.join("\n", text);
    }

    /**
     * Must be called on the main thread. isPrinting() is true from this call until listeners hear
     * printingFinished(); an error reaches callback after that.
     */
    public void output(PrinterActions actions, Callback<Exception> callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        jobs++;
        handler.post(() -> {
            for (PrintingListener listener : new ArrayList<>(listeners)) {
                listener.printingStarted();
            }
        });

        new Thread(() -> {
            Exception error = null;
            try {
                Printer printer = new Printer();
                printer.connect(deviceInfo.target, TIMEOUT);
                try {
                    actions.call(printer);
                    printer.sendData(TIMEOUT);
                } finally {
                    printer.clearCommandBuffer();
                    printer.disconnect();
                }
            } catch (Exception e) {
                error = e;
            }

            Exception result = error;
            handler.post(() -> {
                jobs--;
                for (PrintingListener listener : new ArrayList<>(listeners)) {
                    listener.printingFinished();
                }
                if (result != null) {
                    callback.call(result);
                }
            });
        }).start();
    }

    public static class PrintingException extends Exception {
        public PrintingException(Epos2Exception e) {
            super(e.getMessage(), e);
        }
    }

    public interface PrintingListener {
        void printingStarted();

        void printingFinished();
    }

    public interface PrinterActions {
        void call(Printer printer) throws PrintingException;
    }
}
