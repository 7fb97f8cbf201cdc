package stubs.game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for an installer processor (a plain stand-in, java.base only): copies the file after
 * {@code --input} to the one after {@code --output}.
 */
public final class CopyProcessor {

    private CopyProcessor() {}

    public static void main(String[] args) throws IOException {
        Path in = null, out = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--input")) in = Path.of(args[i + 1]);
            if (args[i].equals("--output")) out = Path.of(args[i + 1]);
        }
        if (in == null || out == null) throw new IllegalArgumentException("--input and --output are needed");
        Files.createDirectories(out.toAbsolutePath().getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("patched " + out.getFileName());
    }
}
