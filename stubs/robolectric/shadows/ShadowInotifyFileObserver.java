// Host stand-in, for Robolectric only: its own FileObserver watches with the JVM's WatchService,
// which reports CREATE, MODIFY and DELETE but never CLOSE_WRITE. This one runs Debian's inotifywait
// (inotify-tools) on the watched paths and hands the observer every event that inotify reports and
// the observer's mask asks for.
package shadows;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(FileObserver.class)
public class ShadowInotifyFileObserver {

    /** inotify's event names, in the order of FileObserver's bits: ACCESS is 1, MOVE_SELF 2048. */
    private static final List<String> EVENTS = Arrays.asList("ACCESS", "MODIFY", "ATTRIB", "CLOSE_WRITE",
            "CLOSE_NOWRITE", "OPEN", "MOVED_FROM", "MOVED_TO", "CREATE", "DELETE", "DELETE_SELF", "MOVE_SELF");

    @RealObject
    private FileObserver realObserver;
    private List<File> files;
    private int mask;
    private volatile Process watcher;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.files = files;
        this.mask = mask;
    }

    @Implementation
    protected void startWatching() throws IOException {
        // Unlike the platform's startWatching, this one waits on a child process and throws when
        // inotifywait cannot be started.
        if (watcher != null) {
            return;
        }
        List<String> command = new ArrayList<>(Arrays.asList("inotifywait", "-m", "--format", "%e %f"));
        for (File file : files) {
            command.add(file.getAbsolutePath());
        }
        Process process = new ProcessBuilder(command).start();
        // inotifywait says on its error stream when its watches are in place
        BufferedReader messages = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String message;
        do {
            message = messages.readLine();
        } while (message != null && !message.startsWith("Watches established"));
        watcher = process;
        // Each observer here gets its own delivery thread, where the platform runs every
        // observer's callbacks on one shared thread.
        Thread reader = new Thread(() -> deliver(process));
        reader.setDaemon(true);
        reader.start();
    }

    /** Each line is "EVENT[,EVENT...] name"; the name is empty for the watched path itself. */
    private void deliver(Process process) {
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = lines.readLine()) != null) {
                int space = line.indexOf(' ');
                String name = space < 0 || space == line.length() - 1 ? null : line.substring(space + 1);
                for (String event : line.substring(0, space < 0 ? line.length() : space).split(",")) {
                    int index = EVENTS.indexOf(event);
                    if (index >= 0 && (mask & 1 << index) != 0 && watcher == process) {
                        realObserver.onEvent(1 << index, name);
                    }
                }
            }
        } catch (IOException stopped) {
            // stopWatching ended the watcher
        }
    }

    @Implementation
    protected void stopWatching() {
        Process process = watcher;
        watcher = null;
        if (process != null) {
            process.destroy();
        }
    }
}
