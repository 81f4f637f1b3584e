/*
 * Runs the Playwright CLI command "install chromium" as a child process and shows its progress in
 * a non-modal Swing dialog. install must be called off the EDT: it creates and shows the dialog
 * synchronously, and then installChromium starts the process and reads its merged output one
 * character at a time, echoing it to System.out. Completed lines, and any text ending in '%',
 * drive updates to the percentage and the message, which reach the dialog through runOnEdt. The
 * static lastPercentage filters out repeated values and is reset on every run. On a nonzero exit
 * code the exception message includes the last 5000 characters of output.
 */
package i2m.mappa;

import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.impl.driver.Driver;

import i2m.Language;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public final class PlaywrightChromiumInstaller {

    /**
     * Captures one to three digits just before a percent sign, so "45%" yields 45; "999%" also
     * matches and is rejected later by the range check in updatePercentage.
     */
    private static final Pattern PERCENT_PATTERN = Pattern.compile("(\\d{1,3})%");

    /**
     * Last percentage sent to the dialog, with -1 meaning none yet; it is volatile so a value
     * written by one calling thread is seen by the next.
     */
    private static volatile int lastPercentage = -1;

    private PlaywrightChromiumInstaller() {
    }

    /**
     * Blocks the caller until the process ends and throws if it fails or exits nonzero; the
     * finally block queues dispose on every path.
     */
    public static void install(Window owner) throws Exception {
        // invokeAndWait cannot run on the EDT, and the blocking read below would freeze the dialog
        // it is trying to update.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                "PlaywrightChromiumInstaller.install() non deve essere chiamato dall'EDT.");
        }

        // The one-element array lets the anonymous Runnable pass the dialog it builds back to this
        // thread, because captured locals must be effectively final.
        final InstallerDialog[] dialogHolder = new InstallerDialog[1];

        // Waiting here ensures the dialog exists and is visible before installChromium sends it
        // any update.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                InstallerDialog dialog = new InstallerDialog(owner);
                dialog.setLocationRelativeTo(owner);
                dialog.setVisible(true);
                dialogHolder[0] = dialog;
            }
        });

        final InstallerDialog dialog = dialogHolder[0];

        try {
            installChromium(dialog);
        } finally {
            // invokeLater queues the dispose without making this thread wait; earlier updates used
            // invokeAndWait and have already run, so none can arrive after it.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dialog.dispose();
                }
            });
        }
    }

    private static void installChromium(InstallerDialog dialog) throws Exception {
        // Resetting lets a value equal to the previous run's last one, such as 100, be shown again
        // instead of being dropped as a duplicate.
        lastPercentage = -1;

        dialog.setMessage(Language.string("Preparazione download Google Maps..."));
        dialog.setIndeterminate(true);

        final ProcessBuilder processBuilder = createPlaywrightProcess("install", "chromium");
        // Merging stderr into stdout lets one read loop drain both, so error text also reaches
        // errorBuffer.
        processBuilder.redirectErrorStream(true);

        System.out.println();
        System.out.println("[Playwright installer] Comando:");
        System.out.println(processBuilder.command());
        System.out.println();

        final Process process = processBuilder.start();
        final StringBuilder errorBuffer = new StringBuilder();

        try {
            // Output is read to end of stream before waitFor, so the child cannot stall on a full,
            // unread pipe.
            readProcessOutput(process, dialog, errorBuffer);

            final int exitCode = process.waitFor();

            if (exitCode != 0) {
                throw new IOException(
                    new StringBuilder()
                        .append("Installazione Chromium fallita. Exit code: ")
                        .append(exitCode)
                        .append(buildErrorDetails(errorBuffer))
                        .toString());
            }

            // Sets the bar to 100 even if the output never printed a final percentage.
            dialog.setProgress(100);
            dialog.setMessage(Language.string("Installazione completata."));

            try {
                // The short pause keeps the completed state visible before the dialog is disposed;
                // an interrupt ends it early and restores the thread's interrupt flag.
                Thread.sleep(300L);
            } catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        } finally {
            closeProcessStreams(process);
        }
    }

    /**
     * Crea il processo della CLI Playwright tramite il driver installato,
     * aggiungendo gli argomenti indicati.
     */
    private static ProcessBuilder createPlaywrightProcess(String... args) {
        // Gets the driver with an empty environment map; the returned builder already holds the
        // driver command, and args are appended after it in order.
        final Driver driver = Driver.ensureDriverInstalled(Collections.<String,String>emptyMap(), false);
        final ProcessBuilder processBuilder = driver.createProcessBuilder();

        for (final String arg : args) {
            processBuilder.command().add(arg);
        }

        // The version comes from the Playwright jar manifest; when the manifest has none it is
        // null and the variable is not set.
        final String version = Playwright.class.getPackage().getImplementationVersion();
        if (version != null) {
            processBuilder.environment().put("PW_CLI_DISPLAY_VERSION", version);
        }

        return processBuilder;
    }

    private static void readProcessOutput(
        Process process,
        InstallerDialog dialog,
        StringBuilder errorBuffer
    ) throws IOException {
        final InputStreamReader reader =
            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);

        final StringBuilder lineBuffer = new StringBuilder();
        int value;

        // Reading single characters instead of lines lets progress printed with '\r', or with no
        // line end at all, reach the dialog while the download runs.
        while ((value = reader.read()) != -1) {
            final char c = (char) value;

            System.out.print(c);

            // Either '\r' or '\n' ends a line, so "\r\n" produces one line followed by an empty
            // one, which the length check skips.
            if (c == '\r' || c == '\n') {
                if (lineBuffer.length() > 0) {
                    processLine(lineBuffer.toString(), dialog, errorBuffer);
                    lineBuffer.setLength(0);
                }

                continue;
            }

            lineBuffer.append(c);

            // Aggiornamento immediato anche quando la percentuale non è seguita
            // da newline.
            if (c == '%') {
                // For example, when the buffer reaches "12% ... 45%", the second '%' shows 45,
                // because the last match wins.
                updatePercentage(lineBuffer.toString(), dialog);
            }
        }

        // Flushes a final line that had no terminator before end of stream.
        if (lineBuffer.length() > 0) {
            processLine(lineBuffer.toString(), dialog, errorBuffer);
        }
    }

    private static void processLine(
        String line,
        InstallerDialog dialog,
        StringBuilder errorBuffer
    ) {
        // Percentage runs first and the message second, so a "downloading chromium" line resets
        // the bar to 0 even if it also contains a percentage; every kept line goes into the error
        // buffer.
        final String cleanLine = line.trim();

        if (cleanLine.isEmpty()) {
            return;
        }

        updatePercentage(cleanLine, dialog);
        updateMessage(cleanLine, dialog);
        appendOutput(errorBuffer, cleanLine);
    }

    private static void updatePercentage(String text, InstallerDialog dialog) {
        final Matcher matcher = PERCENT_PATTERN.matcher(text);
        int percentage = -1;

        // Each match is parsed and the last one wins, so "10% then 57%" gives 57.
        while (matcher.find()) {
            try {
                percentage = Integer.parseInt(matcher.group(1));
            } catch (final NumberFormatException ignored) {
                // next match
            }
        }

        // Values outside 0 to 100, and a repeat of the last value, send nothing to the EDT.
        if (percentage < 0 || percentage > 100 || percentage == lastPercentage) {
            return;
        }

        lastPercentage = percentage;
        dialog.setProgress(percentage);
    }

    private static void updateMessage(String line, InstallerDialog dialog) {
        // Matching is done on lowercased text, so case in the CLI output does not matter; the
        // first matching rule returns and the later ones are skipped.
        final String lower = line.toLowerCase();

        if (lower.contains("downloading chromium")) {
            dialog.setMessage(
                Language.string( "Download Google Maps...(Potrebbe richiedere diversi minuti)"));
            dialog.setProgress(0);
            return;
        }

        // Both words are required, so a "downloaded to" line about something else does not set the
        // bar to 100.
        if (lower.contains("chromium") && lower.contains("downloaded to")) {
            dialog.setProgress(100);
            dialog.setMessage(Language.string("Google Maps scaricato."));
            return;
        }

        // Only the message changes here; processLine still adds the line itself to the error
        // buffer.
        if (lower.startsWith("error:")) {
            dialog.setMessage(
                Language.string( "Tentativo di download alternativo..."));
            return;
        }
    }

    /**
     * Keeps only the newest 5000 characters: if an append makes the buffer 5040 long, the first 40
     * are deleted, which may cut the oldest line in the middle.
     */
    private static void appendOutput(StringBuilder buffer, String line) {
        buffer.append(line).append('\n');

        final int maxLength = 5_000;
        if (buffer.length() > maxLength) {
            buffer.delete(0, buffer.length() - maxLength);
        }
    }

    /**
     * Returns an empty suffix when nothing was captured, so the exception message then holds only
     * the exit code.
     */
    private static String buildErrorDetails(StringBuilder buffer) {
        if (buffer.length() == 0) {
            return "";
        }

        return new StringBuilder()
            .append("\n\nOutput Playwright:\n")
            .append(buffer.toString())
            .toString();
    }

    /**
     * Each stream is closed in its own try, so a failure on one does not stop the others from
     * being closed.
     */
    private static void closeProcessStreams(Process process) {
        try {
            process.getInputStream().close();
        } catch (final Exception ignored) {
            // ignore
        }

        try {
            process.getErrorStream().close();
        } catch (final Exception ignored) {
            // ignore
        }

        try {
            process.getOutputStream().close();
        } catch (final Exception ignored) {
            // ignore
        }
    }

    /**
     * It is non-modal so install can keep running after showing it; the close button does nothing,
     * so the dialog goes away only through dispose.
     */
    static final class InstallerDialog extends JDialog {

        final JLabel messageLabel;
        final JProgressBar progressBar;

        InstallerDialog(Window owner) {
            super(owner);

            setTitle(Language.string("Installazione Google Maps"));
            setModal(false);
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            messageLabel = new JLabel(Language.string("Preparazione installazione..."));

            progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressBar.setIndeterminate(true);
            progressBar.setString(Language.string("Preparazione..."));

            final JPanel panel = new JPanel(new BorderLayout(10, 15));
            panel.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));
            panel.add(messageLabel, BorderLayout.NORTH);
            panel.add(progressBar, BorderLayout.CENTER);

            setContentPane(panel);
            setPreferredSize(new Dimension(500, 130));
            pack();
            setResizable(false);
        }

        void setMessage(final String message) {
            runOnEdt(new Runnable() {
                @Override
                public void run() {
                    messageLabel.setText(message);
                }
            });
        }

        /**
         * Indeterminate mode also shows the preparation text; switching it off leaves the bar's
         * current text unchanged.
         */
        void setIndeterminate(final boolean indeterminate) {
            runOnEdt(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(indeterminate);
                    if (indeterminate) {
                        progressBar.setString(Language.string("Preparazione..."));
                    }
                }
            });
        }

        /**
         * The value is clamped before it leaves the calling thread, so 130 shows "100%" and -5
         * shows "0%"; each call also switches the bar out of indeterminate mode.
         */
        void setProgress(final int value) {
            final int percentage = Math.max(0, Math.min(100, value));

            runOnEdt(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressBar.setMinimum(0);
                    progressBar.setMaximum(100);
                    progressBar.setValue(percentage);
                    progressBar.setString(new StringBuilder()
                        .append(percentage)
                        .append("%")
                        .toString());
                    progressBar.revalidate();
                    progressBar.repaint();
                }
            });
        }

        /**
         * Runs at once on the EDT and otherwise waits for it, so updates apply in the order they
         * were issued; a failed or interrupted wait is rethrown as a RuntimeException, which ends
         * installChromium.
         */
        private void runOnEdt(Runnable runnable) {
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
                return;
            }

            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (final Exception exception) {
                throw new RuntimeException("Errore durante l'aggiornamento dell'interfaccia Swing.", exception);
            }
        }
    }
}
