/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.util;

import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final IoPool NON_CRITICAL_IO = new IoPool();
    private static final Platform PLATFORM = new Platform();

    private Util() {}

    public static IoPool nonCriticalIoPool() { return NON_CRITICAL_IO; }

    public static Platform getPlatform() { return PLATFORM; }

    /** Daemon threads for file and network work off the client thread. */
    public static final class IoPool {
        private final AtomicInteger count = new AtomicInteger();
        private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "IO-Worker-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });

        public Executor forName(String name) { return threads; }
    }

    /** The desktop: the stand-in has none, so it prints what it is asked to open. */
    public static final class Platform {
        public void openPath(Path path) { System.out.println("open: " + path); }
    }
}
