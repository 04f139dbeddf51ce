/*
 * Gives each test a private copy of the sample data and runs commands on it. run hands the
 * command, the copy's data.json and the arguments to Launcher.main and returns what was printed;
 * the other methods read or change data.json directly, so edits take effect on the next run.
 */
package kd.scmc.conm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.Launcher;

/**
 * Runs the start as the README does, on a copy of samples/ in a folder of the test's own.
 */
class Start {
    final Path dir;

    Start(Path dir) throws Exception {
        this.dir = dir;
        Path samples = Paths.get("samples");
        try (Stream<Path> files = Files.walk(samples)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    // Parent folders are created first so nested sample files keep their relative
                    // paths.
                    Files.createDirectories(dir.resolve(samples.relativize(file)).getParent());
                    Files.copy(file, dir.resolve(samples.relativize(file)));
                }
            }
        }
    }

    /** Runs one command of the start on the data file; returns what it printed. */
    String run(String command, String... args) throws Exception {
        // Set before each run so files the app writes go under this test's folder.
        System.setProperty("attachment.dir", dir.resolve("attachments").toString());
        String[] all = Stream.concat(Stream.of(command, dir.resolve("data.json").toString()), Arrays.stream(args)).toArray(String[]::new);
        // System.out is replaced by a UTF-8 buffer and restored in finally, so it is put back even
        // when the start throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Launcher.main(all);
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    JSONObject data() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8));
    }

    /** The stored row of entity with that id. */
    JSONObject row(String entity, long id) throws Exception {
        // Parses data.json on each call, so it sees the last run's writes; gives null when no row
        // has that id.
        return data().getJSONArray(entity).stream().map(JSONObject.class::cast)
                .filter(row -> row.getLongValue("id") == id).findFirst().orElse(null);
    }

    void edit(Consumer<JSONObject> change) throws Exception {
        JSONObject data = data();
        change.accept(data);
        write("data.json", data.toJSONString());
    }

    void write(String file, String text) throws Exception {
        Files.write(dir.resolve(file), text.getBytes(StandardCharsets.UTF_8));
    }
}
