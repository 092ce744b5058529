/*
 * STAND-IN for the pack's web site, to run the launcher on this machine. Not the real site.
 *
 *   java stubs/Site.java [DOSSIER] [PORT]      (from the project's root; defaults stubs/depot 8080)
 *
 * Serves on 127.0.0.1 the files of DOSSIER under /telecharger/ (Range "bytes=N-" answered 206,
 * unknown file 404), and /telecharger/depot.json made at start: every .jar of DOSSIER as a mod,
 * plus the NeoForge installer stand-in compiled from stubs/Installateur.java.
 * Add, change or remove a .jar of DOSSIER and restart: the launcher sees an update.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public class Site {

    static final String MINECRAFT = "1.21.1";
    static final String NEOFORGE = "21.1.249";

    public static void main(String[] args) throws Exception {
        Path dossier = Path.of(args.length > 0 ? args[0] : "stubs/depot");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;

        // Tout ce qui est servi, par nom de fichier.
        Map<String, Path> servis = new HashMap<>();
        var mods = new StringBuilder();
        try (Stream<Path> liste = Files.list(dossier)) {
            for (Path jar : liste.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                String nom = jar.getFileName().toString();
                servis.put(nom, jar);
                // « boussole-1.0.2.jar » : nom « boussole », version « 1.0.2 ».
                String base = nom.substring(0, nom.length() - 4);
                int tiret = base.lastIndexOf('-');
                mods.append(mods.length() == 0 ? "" : ",\n    ").append(entree(jar,
                        tiret > 0 ? base.substring(0, tiret) : base, tiret > 0 ? base.substring(tiret + 1) : ""));
            }
        }
        Path installateur = installateur();
        servis.put(installateur.getFileName().toString(), installateur);
        byte[] depot = ("{\n  \"minecraft\": \"" + MINECRAFT + "\",\n  \"neoforge\": \"" + NEOFORGE + "\",\n"
                + "  \"neoforge_installateur\": " + entree(installateur, "NeoForge", NEOFORGE) + ",\n"
                + "  \"mods\": [\n    " + mods + "\n  ]\n}\n").getBytes(StandardCharsets.UTF_8);

        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serveur.createContext("/telecharger/", echange -> {
            try (echange) {
                String nom = echange.getRequestURI().getPath().substring("/telecharger/".length());
                System.out.println(echange.getRequestMethod() + " /telecharger/" + nom
                        + (echange.getRequestHeaders().containsKey("Range")
                           ? " (" + echange.getRequestHeaders().getFirst("Range") + ")" : ""));
                if (nom.equals("depot.json")) {
                    echange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    envoyer(echange, 200, depot, 0);
                } else if (servis.containsKey(nom)) {
                    servir(echange, Files.readAllBytes(servis.get(nom)));
                } else {
                    envoyer(echange, 404, "introuvable\n".getBytes(StandardCharsets.UTF_8), 0);
                }
            }
        });
        serveur.start();
        System.out.println("Site (stand-in) sur http://localhost:" + port + "/telecharger/depot.json");
        System.out.println(new String(depot, StandardCharsets.UTF_8));
    }

    /** Le fichier entier, ou à partir de l'octet demandé par « Range: bytes=N- ». */
    static void servir(HttpExchange echange, byte[] contenu) throws IOException {
        String plage = echange.getRequestHeaders().getFirst("Range");
        if (plage == null || !plage.matches("bytes=\\d+-")) {
            envoyer(echange, 200, contenu, 0);
            return;
        }
        long debut = Long.parseLong(plage.substring(6, plage.length() - 1));
        if (debut >= contenu.length) {
            echange.getResponseHeaders().set("Content-Range", "bytes */" + contenu.length);
            envoyer(echange, 416, new byte[0], 0);
            return;
        }
        echange.getResponseHeaders().set("Content-Range",
                "bytes " + debut + "-" + (contenu.length - 1) + "/" + contenu.length);
        envoyer(echange, 206, contenu, (int) debut);
    }

    static void envoyer(HttpExchange echange, int code, byte[] contenu, int debut) throws IOException {
        int longueur = contenu.length - debut;
        echange.sendResponseHeaders(code, longueur == 0 ? -1 : longueur);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(contenu, debut, longueur);
        }
    }

    static String entree(Path fichier, String nom, String version) throws Exception {
        byte[] octets = Files.readAllBytes(fichier);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(octets));
        return "{\"nom\": \"" + nom + "\", \"version\": \"" + version + "\", \"fichier\": \""
                + fichier.getFileName() + "\", \"taille\": " + octets.length + ", \"sha256\": \"" + sha256 + "\"}";
    }

    /** Compile stubs/Installateur.java et l'emballe dans neoforge-VERSION-installer.jar. */
    static Path installateur() throws Exception {
        Path travail = Files.createTempDirectory("site-installateur");
        var javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, "-d", travail.toString(), "stubs/Installateur.java") != 0) {
            throw new IllegalStateException("stubs/Installateur.java ne compile pas (lancer depuis la racine du projet)");
        }
        var manifeste = new Manifest();
        manifeste.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifeste.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Installateur");
        Path jar = travail.resolve("neoforge-" + NEOFORGE + "-installer.jar");
        try (var sortie = new JarOutputStream(Files.newOutputStream(jar), manifeste)) {
            sortie.putNextEntry(new JarEntry("Installateur.class"));
            sortie.write(Files.readAllBytes(travail.resolve("Installateur.class")));
        }
        return jar;
    }
}
