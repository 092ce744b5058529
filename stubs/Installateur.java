/*
 * STAND-IN for the NeoForge installer, packed by stubs/Site.java into
 * neoforge-<version>-installer.jar. Not the real installer: it installs nothing but the version
 * file that the real one leaves behind.
 *
 *   java -jar neoforge-<version>-installer.jar --install-client DOSSIER
 *
 * writes DOSSIER/versions/neoforge-<version>/neoforge-<version>.json and exits 0; any other use
 * exits 1.
 */

import java.nio.file.Files;
import java.nio.file.Path;

public class Installateur {

    public static void main(String[] args) throws Exception {
        String jar = Path.of(Installateur.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getFileName().toString();
        if (args.length != 2 || !args[0].equals("--install-client") || !jar.matches("neoforge-.+-installer\\.jar")) {
            System.err.println("usage : java -jar neoforge-<version>-installer.jar --install-client DOSSIER");
            System.exit(1);
        }
        String id = "neoforge-" + jar.substring("neoforge-".length(), jar.length() - "-installer.jar".length());
        Path version = Path.of(args[1], "versions", id);
        System.out.println("Installateur NeoForge (stand-in) : installation de " + id + " dans " + args[1]);
        Files.createDirectories(version);
        Files.writeString(version.resolve(id + ".json"), "{\"id\": \"" + id + "\"}\n");
        System.out.println("Ecrit : " + version.resolve(id + ".json"));
        System.out.println("Installation terminee.");
    }
}
