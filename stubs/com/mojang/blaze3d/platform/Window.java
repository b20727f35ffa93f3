// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window, written for this project (aicompanion); not Mojang's code.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryUtil;

/**
 * The game window: a real GLFW window without a GL context (GLFW_CLIENT_API = GLFW_NO_API), visible and focused,
 * so GLFW key, cursor and input-mode queries answer for real. It needs an X display (run under xvfb-run);
 * without one the handle stays 0 and only the sizes and GUI scale work.
 */
public class Window implements AutoCloseable {
    private static boolean glfwReady;

    private final int width;
    private final int height;
    private long handle;
    private double guiScale = 1.0;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        this.handle = openGlfwWindow(width, height);
        setGuiScale(1.0);
    }

    private static long openGlfwWindow(int width, int height) {
        try {
            if (!glfwReady) {
                glfwReady = GLFW.glfwInit();
            }
            if (!glfwReady) {
                return 0L;
            }
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUSED, GLFW.GLFW_TRUE);
            long window = GLFW.glfwCreateWindow(width, height, "aicompanion", MemoryUtil.NULL, MemoryUtil.NULL);
            if (window != MemoryUtil.NULL) {
                GLFW.glfwShowWindow(window);
                GLFW.glfwFocusWindow(window);
                GLFW.glfwPollEvents();
            }
            return window;
        } catch (Throwable t) {
            // No display or no native library: run without a window.
            return 0L;
        }
    }

    /** The GLFW window handle, 0 when no window could be opened. */
    public long getWindow() {
        return handle;
    }

    public boolean hasNativeWindow() {
        return handle != 0L;
    }

    /** Lets GLFW read the pending input events (key state, cursor position). */
    public void pollEvents() {
        if (handle != 0L) {
            GLFW.glfwPollEvents();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The largest scale that keeps at least 320x240 GUI pixels, up to guiScale (0 = auto). */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
        this.guiScaledWidth = (int) Math.ceil(width / scale);
        this.guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    @Override
    public void close() {
        if (handle != 0L) {
            GLFW.glfwDestroyWindow(handle);
            handle = 0L;
        }
    }
}
