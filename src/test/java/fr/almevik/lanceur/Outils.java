/*
 * Shared test helpers: a local HTTP server that serves an in-memory file map, builders for
 * manifest entries and for a compiled installer jar, a copier that edits the built jar, and a
 * runner for a separate JVM. Site.depot fills Site.fichiers, and servir reads it by request path.
 * Tests may also change fichiers or set couperApres while the server runs.
 */
package fr.almevik.lanceur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Ce que les tests partagent : un site sur 127.0.0.1, le jar lancé comme par un joueur. */
final class Outils {

    private Outils() {}

    /**
     * The path is relative to the working directory, so the tests expect the project root and an
     * already built jar.
     */
    static final Path JAR = Path.of("target", "almevik-lanceur.jar");

    /** Un site de test : sert {@code fichiers} par chemin, « Range: bytes=N- » compris. */
    static final class Site implements AutoCloseable {
        /**
         * Keyed by full request path, such as /telecharger/boussole.jar. It is concurrent because
         * tests write it while the server thread reads it.
         */
        final Map<String, byte[]> fichiers = new ConcurrentHashMap<>();
        /**
         * Each entry is the path, followed by a space and the Range header when one was sent, such
         * as /telecharger/lanterne.jar bytes=4-.
         */
        final List<String> requetes = new CopyOnWriteArrayList<>();
        /** Si positif, la prochaine réponse est coupée après ce nombre d'octets. */
        volatile int couperApres = -1;
        private final HttpServer serveur;

        Site() throws IOException {
            // Port 0 lets the system pick a free port, which adresse reads back.
            serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            serveur.createContext("/", this::servir);
            serveur.start();
        }

        String adresse() {
            return "http://127.0.0.1:" + serveur.getAddress().getPort();
        }

        /** Publie les mods et l'installateur dans {@code /telecharger/}, avec leur manifeste. */
        void depot(byte[] installateur, Map<String, byte[]> mods) {
            // Mods appear in the Map's iteration order, which for Map.of is unspecified.
            var entrees = new ArrayList<String>();
            mods.forEach((nom, octets) -> {
                fichiers.put("/telecharger/" + nom, octets);
                entrees.add(entree(nom, octets));
            });
            fichiers.put("/telecharger/neoforge-installer.jar", installateur);
            // NeoForge 21.1.1 matches the neoforge-21.1.1 folder that INSTALLE writes.
            fichiers.put("/telecharger/depot.json", ("{\"minecraft\": \"1.21.1\", \"neoforge\": \"21.1.1\","
                    + " \"neoforge_installateur\": " + entree("neoforge-installer.jar", installateur)
                    + ", \"mods\": [" + String.join(",", entrees) + "]}").getBytes(StandardCharsets.UTF_8));
        }

        private void servir(HttpExchange echange) throws IOException {
            try (echange) {
                String chemin = echange.getRequestURI().getPath();
                String plage = echange.getRequestHeaders().getFirst("Range");
                requetes.add(chemin + (plage == null ? "" : " " + plage));
                byte[] contenu = fichiers.get(chemin);
                if (contenu == null) {
                    // A length of -1 sends the status with no body.
                    echange.sendResponseHeaders(404, -1);
                    return;
                }
                // Only the digits of the header are kept, so bytes=3- gives 3. For the 8 bytes of
                // boussole, that answers 206 with offsets 3 to 7. No header, or bytes=0-, gives
                // 200 with the whole file.
                int debut = (plage == null) ? 0 : Integer.parseInt(plage.replaceAll("\\D", ""));
                echange.sendResponseHeaders(debut > 0 ? 206 : 200, contenu.length - debut);
                int longueur = (couperApres >= 0) ? couperApres : contenu.length - debut;
                couperApres = -1;
                echange.getResponseBody().write(contenu, debut, longueur);
            }
        }

        @Override public void close() {
            serveur.stop(0);
        }
    }

    static String entree(String fichier, byte[] octets) {
        // nom drops .jar and version is always 1.0. For example, boussole.jar gives nom boussole
        // and taille 8.
        return "{\"nom\": \"" + fichier.replace(".jar", "") + "\", \"version\": \"1.0\", \"fichier\": \""
                + fichier + "\", \"taille\": " + octets.length + ", \"sha256\": \"" + sha256(octets) + "\"}";
    }

    static String sha256(byte[] octets) {
        try {
            // HexFormat.of() writes lowercase hex. SHA-256 is required on every Java platform.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(octets));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Un installateur NeoForge de test : {@code corps} est le corps de son {@code main(String[] a)}. */
    static byte[] installateur(Path dossier, String corps) throws IOException {
        Path source = dossier.resolve("I.java");
        Files.writeString(source, "public class I { public static void main(String[] a) throws Exception { "
                + corps + " } }");
        // This needs the JDK's system compiler, which a plain JRE lacks. The jar holds only
        // I.class with Main-Class I, so java -jar runs corps with its arguments as a.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dossier.toString(), source.toString()) != 0) {
            throw new IOException("installateur de test : compilation impossible");
        }
        var manifeste = new Manifest();
        manifeste.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifeste.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "I");
        var sortie = new java.io.ByteArrayOutputStream();
        try (var jar = new JarOutputStream(sortie, manifeste)) {
            jar.putNextEntry(new JarEntry("I.class"));
            jar.write(Files.readAllBytes(dossier.resolve("I.class")));
        }
        return sortie.toByteArray();
    }

    /** Un installateur qui fait ce que fait le vrai : laisser le fichier de version sous versions/. */
    static final String INSTALLE = "if (!a[0].equals(\"--install-client\")) System.exit(4);"
            + " var v = java.nio.file.Path.of(a[1], \"versions\", \"neoforge-21.1.1\");"
            + " java.nio.file.Files.createDirectories(v);"
            + " java.nio.file.Files.writeString(v.resolve(\"neoforge-21.1.1.json\"), \"{}\");";

    /** Une copie du jar, où {@code changes} ajoute des entrées ou, à {@code null}, les retire. */
    static Path copieDuJar(Path dossier, Map<String, byte[]> changes) throws IOException {
        Path copie = dossier.resolve("almevik-lanceur.jar");
        try (var entree = new JarInputStream(Files.newInputStream(JAR));
             var sortie = new JarOutputStream(Files.newOutputStream(copie), entree.getManifest())) {
            // JarInputStream hands the manifest to the output's constructor instead of returning
            // it as an entry. Entries named in changes are skipped here and only non-null ones are
            // added below, so a null value removes an entry.
            for (JarEntry e; (e = entree.getNextJarEntry()) != null; ) {
                if (!changes.containsKey(e.getName())) {
                    sortie.putNextEntry(new JarEntry(e.getName()));
                    entree.transferTo(sortie);
                }
            }
            for (var change : changes.entrySet()) {
                if (change.getValue() != null) {
                    sortie.putNextEntry(new JarEntry(change.getKey()));
                    sortie.write(change.getValue());
                }
            }
        }
        return copie;
    }

    record Resultat(int code, String sortie, String erreurs) {}

    /** Lance {@code java ARGS} et attend ; {@code env} change l'environnement ({@code null} retire). */
    static Resultat java(Map<String, String> env, String... args) throws Exception {
        var commande = new ArrayList<String>();
        // The child uses the java binary of the JVM running the tests and starts from this JVM's
        // environment, as changed by env.
        commande.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        commande.addAll(List.of(args));
        var pb = new ProcessBuilder(commande);
        env.forEach((cle, valeur) -> {
            if (valeur == null) pb.environment().remove(cle); else pb.environment().put(cle, valeur);
        });
        Path sortie = Files.createTempFile("sortie", ".txt");
        Path erreurs = Files.createTempFile("erreurs", ".txt");
        // Output goes to temporary files, not pipes, so a chatty child cannot block on a full pipe
        // while waitFor waits.
        Process p = pb.redirectOutput(sortie.toFile()).redirectError(erreurs.toFile()).start();
        int code = p.waitFor();
        return new Resultat(code, Files.readString(sortie), Files.readString(erreurs));
    }
}
