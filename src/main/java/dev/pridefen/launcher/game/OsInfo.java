package dev.pridefen.launcher.game;

import java.util.Locale;

/** OS and architecture detection. */
public final class OsInfo {

    public enum Os { WINDOWS, MAC, LINUX }

    public static final Os OS;
    public static final boolean ARM64;
    public static final boolean X86_32;

    static {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Any name that is neither Windows nor macOS is treated as Linux.
        OS = name.contains("win") ? Os.WINDOWS : name.contains("mac") ? Os.MAC : Os.LINUX;
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.equals("aarch64") || arch.equals("arm64");
        // The environment check runs only on Windows and only when the JVM does not already report
        // ARM.
        if (!arm && OS == Os.WINDOWS) {
            // An emulated JVM on Windows on ARM reports an x86 arch; the processor
            // environment variables reveal the real hardware.
            String processorArch = System.getenv("PROCESSOR_ARCHITECTURE");
            // PROCESSOR_ARCHITEW6432 holds the native arch when a 32-bit process runs under WOW64.
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            String ident = System.getenv("PROCESSOR_IDENTIFIER");
            arm = "ARM64".equalsIgnoreCase(processorArch) || "ARM64".equalsIgnoreCase(wow64Arch)
                    || (ident != null && ident.toUpperCase(Locale.ROOT).startsWith("ARM"));
        }
        ARM64 = arm;
        // X86_32 and ARM64 are never both true.
        X86_32 = !arm && (arch.equals("x86") || arch.equals("i386") || arch.equals("i686"));
    }

    private OsInfo() {}

    /** OS name as used by Mojang's version manifest ({@code windows}/{@code osx}/{@code linux}). */
    public static String mojangName() {
        return switch (OS) {
            case WINDOWS -> "windows";
            case MAC -> "osx";
            case LINUX -> "linux";
        };
    }

    /** Mojang bundled-runtime platform key. */
    public static String runtimeKey() {
        return switch (OS) {
            case WINDOWS -> ARM64 ? "windows-arm64" : X86_32 ? "windows-x86" : "windows-x64";
            case MAC -> ARM64 ? "mac-os-arm64" : "mac-os";
            // Linux on ARM64 still gets "linux", since no ARM key exists for Linux here.
            case LINUX -> X86_32 ? "linux-i386" : "linux";
        };
    }

    /** Whether this machine can run x86-64 code through emulation: ARM64 Windows or macOS. */
    public static boolean canEmulateX64() {
        return ARM64 && (OS == Os.WINDOWS || OS == Os.MAC);
    }

    /**
     * Mojang bundled-runtime key; with {@code x64} set, an emulation-capable ARM machine
     * gets the x64 runtime instead of the native one.
     */
    public static String runtimeKey(boolean x64) {
        // Asking for x64 changes the result only on ARM64 Windows or macOS. Everywhere else the
        // native key is returned.
        return x64 && canEmulateX64()
                ? (OS == Os.WINDOWS ? "windows-x64" : "mac-os")
                : runtimeKey();
    }

    /** Architecture token used by the Adoptium binary API, honouring a requested x64 runtime. */
    public static String adoptiumArch(boolean x64) {
        return x64 && canEmulateX64() ? "x64" : adoptiumArch();
    }

    /** OS token used by the Adoptium binary API. */
    public static String adoptiumOs() {
        return switch (OS) {
            case WINDOWS -> "windows";
            case MAC -> "mac";
            case LINUX -> "linux";
        };
    }

    /** Architecture token used by the Adoptium binary API. */
    public static String adoptiumArch() {
        return X86_32 ? "x32" : ARM64 ? "aarch64" : "x64";
    }

    /** Path of the java executable inside a runtime directory. */
    public static String javaExecutable() {
        // On Windows, javaw.exe is used, which runs without a console window.
        return OS == Os.WINDOWS ? "bin/javaw.exe" : "bin/java";
    }
}
