package com.jalrolin.loaderoptimization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.server.Main;

import org.junit.jupiter.api.io.TempDir;

/** Starts the mod as the launcher does, from the classpath in a fresh game folder, and keeps what it logs and answers. */
abstract class HostTest {
    @TempDir
    static Path gameDir;
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static final List<String> ANSWERS = new CopyOnWriteArrayList<>();
    static Main host;

    static void start(boolean client) throws Exception {
        System.setOut(new PrintStream(LOG, true));
        host = Main.start(gameDir, client, ANSWERS::add);
    }

    static String log() {
        return LOG.toString();
    }

    /** What the console is told for one command line. */
    static String send(String command) {
        ANSWERS.clear();
        host.command(command);
        return String.join("\n", ANSWERS);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static boolean scanThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("LoaderOpt-ResourceWarm"));
    }
}
