// Stand-in for Minecraft's net.minecraft.Util, written for this project (aicompanion); not Mojang's code.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    private Util() {
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        // The game's Util also maps "solaris" and "sunos" names to a SOLARIS value; this stub has
        // no SOLARIS, so those systems get UNKNOWN.
        if (name.contains("linux") || name.contains("unix")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public enum OS {
        LINUX("linux"),
        WINDOWS("windows"),
        OSX("mac"),
        UNKNOWN("unknown");

        private final String telemetryName;

        OS(String telemetryName) {
            this.telemetryName = telemetryName;
        }

        public String telemetryName() {
            return telemetryName;
        }

        /** Asks the desktop to show the file or folder (xdg-open / open / explorer); failures are reported, not thrown. */
        public void openFile(File file) {
            String[] command = switch (this) {
                case WINDOWS -> new String[] {"rundll32", "url.dll,FileProtocolHandler", file.getAbsolutePath()};
                case OSX -> new String[] {"open", file.getAbsolutePath()};
                default -> new String[] {"xdg-open", file.getAbsolutePath()};
            };
            try {
                new ProcessBuilder(command).start();
            } catch (IOException e) {
                System.err.println("Couldn't open file " + file + ": " + e.getMessage());
            }
        }
    }
}
