package com.calverex.smart.avlogger.toolkit;

import com.calverex.smart.android.common.utils.L;

/**
 * Entry points of the AV toolkit: its logger and its native library loader.
 */
public final class ToolKit {
    private static final ILog LOG = new ILog();
    private static final LibLoader LIB_LOADER = new LibLoader();

    private ToolKit() {
    }

    public static ILog L() {
        return LOG;
    }

    public static LibLoader ILibLoader() {
        return LIB_LOADER;
    }

    public static final class ILog {
        public void i(String tag, String msg) {
            L.i(tag, msg);
        }

        public void e(String tag, String msg) {
            L.e(tag, msg);
        }
    }

    public static final class LibLoader {
        /**
         * Loads lib{name}.so; a library that can't be loaded is reported as an exception.
         */
        public void loadLibrary(String name) throws Exception {
            try {
                System.loadLibrary(name);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                throw new Exception(e.getMessage(), e);
            }
        }
    }
}
