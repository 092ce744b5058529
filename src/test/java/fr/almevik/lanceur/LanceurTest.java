/*
 * Runs the packaged jar in a separate JVM in console mode, against a local Site and a temporary
 * Minecraft folder, then checks the exit code, the output and the files left behind. minecraft and
 * site build those two fixtures, and FenetreTest reuses both. Each test closes its site with
 * try-with-resources, which stops the server.
 */
package fr.almevik.lanceur;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le mode console, lancé comme un joueur : {@code java -jar almevik-lanceur.jar --console …}. */
class LanceurTest {

    /**
     * These are the bytes the site serves for the two listed mods. Installed files are compared
     * with them byte for byte.
     */
    static final byte[] BOUSSOLE = "boussole".getBytes(StandardCharsets.UTF_8);
    static final byte[] LANTERNE = "lanterne".getBytes(StandardCharsets.UTF_8);

    /** Un dossier Minecraft où manque un mod, un autre est périmé, un troisième est en trop, et
        où le lanceur officiel a déjà un profil. */
    static Path minecraft(Path dossier) throws Exception {
        // boussole.jar is absent. lanterne.jar holds other bytes than LANTERNE, so its size and
        // hash differ from the manifest. The site does not list egare.jar. This gives the expected
        // "2 to download, 1 to set aside".
        Path mods = Files.createDirectories(dossier.resolve("mc/almevik/mods"));
        Files.writeString(mods.resolve("lanterne.jar"), "vieille lanterne");
        Files.writeString(mods.resolve("egare.jar"), "egare");
        // The existing profile autre lets installe check that earlier profiles survive the
        // rewrite.
        Files.writeString(dossier.resolve("mc/launcher_profiles.json"),
                "{\"profiles\": {\"autre\": {\"name\": \"Autre\"}}, \"version\": 3}");
        return dossier.resolve("mc");
    }

    /**
     * installateur is the Java body of the test installer's main. The caller owns the returned
     * site and must close it.
     */
    static Outils.Site site(Path dossier, String installateur) throws Exception {
        var site = new Outils.Site();
        site.depot(Outils.installateur(dossier, installateur),
                Map.of("boussole.jar", BOUSSOLE, "lanterne.jar", LANTERNE));
        return site;
    }

    @Test
    void installe(@TempDir Path dossier) throws Exception {
        Path mc = minecraft(dossier);
        try (var site = site(dossier, Outils.INSTALLE)) {
            var r = Outils.java(Map.of(), "-jar", Outils.JAR.toString(), "--console",
                    "--site=" + site.adresse(), "--minecraft=" + mc);
            assertEquals(0, r.code(), r.sortie() + r.erreurs());
            // Only the INSTALLE body writes this file, from --install-client and a folder. Its
            // presence under mc shows that the launcher ran the installer on the Minecraft folder.
            assertTrue(Files.isRegularFile(mc.resolve("versions/neoforge-21.1.1/neoforge-21.1.1.json")));
            assertArrayEquals(BOUSSOLE, Files.readAllBytes(mc.resolve("almevik/mods/boussole.jar")));
            assertArrayEquals(LANTERNE, Files.readAllBytes(mc.resolve("almevik/mods/lanterne.jar")));
            assertFalse(Files.exists(mc.resolve("almevik/mods/egare.jar")));
            assertTrue(Files.isRegularFile(mc.resolve("almevik/mods-ecartes/egare.jar")));

            var profils = Json.objet(Json.objet(Json.lire(
                    Files.readString(mc.resolve("launcher_profiles.json")))).get("profiles"));
            assertEquals("Autre", Json.texte(Json.objet(profils.get("autre")), "name"));
            var profil = Json.objet(profils.get("almevik"));
            assertEquals("AlmeVik", Json.texte(profil, "name"));
            assertEquals("neoforge-21.1.1", Json.texte(profil, "lastVersionId"));
            assertEquals(mc.resolve("almevik").toAbsolutePath().toString(), Json.texte(profil, "gameDir"));
            // Only the form is fixed, such as -Xmx4096M, not the amount.
            assertTrue(Json.texte(profil, "javaArgs").matches("-Xmx\\d+M"));
        }
    }

    @Test
    void verifierNeChangeRien(@TempDir Path dossier) throws Exception {
        Path mc = minecraft(dossier);
        String avant = Files.readString(mc.resolve("launcher_profiles.json"));
        try (var site = site(dossier, Outils.INSTALLE)) {
            var r = Outils.java(Map.of(), "-jar", Outils.JAR.toString(), "--console", "--verifier",
                    "--site=" + site.adresse(), "--minecraft=" + mc);
            assertEquals(0, r.code(), r.sortie() + r.erreurs());
            assertTrue(r.sortie().contains("NeoForge à installer ; 2 à télécharger, 1 à écarter."), r.sortie());
            // --verifier must leave everything as found. The profile text is compared in full,
            // lanterne keeps its old content, egare stays, and no versions folder appears.
            assertEquals(avant, Files.readString(mc.resolve("launcher_profiles.json")));
            assertEquals("vieille lanterne", Files.readString(mc.resolve("almevik/mods/lanterne.jar")));
            assertTrue(Files.exists(mc.resolve("almevik/mods/egare.jar")));
            assertFalse(Files.exists(mc.resolve("versions")));
        }
    }

    @Test
    void unInstallateurQuiEchoueFaitEchouer(@TempDir Path dossier) throws Exception {
        Path mc = minecraft(dossier);
        try (var site = site(dossier, "System.out.println(\"boum\"); System.exit(1);")) {
            var r = Outils.java(Map.of(), "-jar", Outils.JAR.toString(), "--console",
                    "--site=" + site.adresse(), "--minecraft=" + mc);
            assertEquals(1, r.code(), r.sortie() + r.erreurs());
            // The installer's standard output reaches the launcher's output, and the failure goes
            // to standard error. The missing boussole.jar shows that no mod was downloaded after
            // the failed install.
            assertTrue(r.sortie().contains("boum"), r.sortie());
            assertTrue(r.erreurs().contains("Échec : l'installateur de NeoForge a echoue (code 1)"), r.erreurs());
            assertFalse(Files.exists(mc.resolve("almevik/mods/boussole.jar")));
        }
    }

    @Test
    void prendLeSiteInscritDansLeJar(@TempDir Path dossier) throws Exception {
        Path mc = minecraft(dossier);
        try (var site = site(dossier, Outils.INSTALLE)) {
            Path jar = Outils.copieDuJar(dossier, Map.of("site.txt",
                    (site.adresse() + "\n").getBytes(StandardCharsets.UTF_8)));
            // No --site is passed, so the address printed can only come from the site.txt entry
            // added to the copied jar.
            var r = Outils.java(Map.of(), "-jar", jar.toString(), "--console", "--verifier", "--minecraft=" + mc);
            assertEquals(0, r.code(), r.sortie() + r.erreurs());
            assertTrue(r.sortie().contains("Consultation de " + site.adresse()), r.sortie());
        }
    }
}
