package fr.almevik.lanceur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L'amorce, lancée dans sa propre JVM ; {@link VieuxJava} y joue un Java 8. */
class AmorceTest {

    static final String CHEMIN = "target/test-classes" + File.pathSeparator + Outils.JAR;

    /** Pas de Java récent : ni JAVA_HOME, ni runtime du lanceur officiel, ni PATH. */
    static Map<String, String> sansJava() {
        var env = new HashMap<String, String>();
        for (String cle : new String[] { "JAVA_HOME", "LOCALAPPDATA", "APPDATA" }) {
            env.put(cle, null);
        }
        env.put("PATH", "/inexistant");
        return env;
    }

    @Test
    void relanceAvecUnJavaRecentEtRendSonCode(@TempDir Path dossier) throws Exception {
        var env = sansJava();
        env.put("JAVA_HOME", System.getProperty("java.home"));
        var r = Outils.java(env, "-Duser.home=" + dossier, "-cp", CHEMIN, "fr.almevik.lanceur.VieuxJava",
                "--console", "--site=http://127.0.0.1:1", "--minecraft=" + dossier);
        assertEquals(1, r.code(), r.sortie() + r.erreurs());
        assertTrue(r.erreurs().contains("Impossible de joindre http://127.0.0.1:1"), r.erreurs());
    }

    @Test
    void refuseSansJavaRecent(@TempDir Path dossier) throws Exception {
        var r = Outils.java(sansJava(), "-Duser.home=" + dossier, "-cp", CHEMIN, "fr.almevik.lanceur.VieuxJava",
                "--console");
        assertEquals(2, r.code(), r.sortie() + r.erreurs());
        assertTrue(r.erreurs().contains("AlmeVik a besoin de Java 17"), r.erreurs());
    }

    @Test
    void rapporteUnDemarrageRate(@TempDir Path dossier) throws Exception {
        var changes = new HashMap<String, byte[]>();
        changes.put("fr/almevik/lanceur/Lanceur.class", null);
        Path jar = Outils.copieDuJar(dossier, changes);
        var r = Outils.java(Map.of(), "-jar", jar.toString(), "--console");
        assertEquals(3, r.code(), r.sortie() + r.erreurs());
        assertTrue(r.erreurs().contains("n'a pas pu demarrer"), r.erreurs());
        String rapport = Files.readString(dossier.resolve("almevik-lanceur-erreur.txt"));
        assertTrue(rapport.contains("ClassNotFoundException") && rapport.contains(jar.toString()), rapport);

        // Une erreur levée dans Lanceur.main : le rapport en donne la cause, pas l'emballage de l'appel.
        changes.clear();
        changes.put("fr/almevik/lanceur/Installation.class", null);
        jar = Outils.copieDuJar(dossier, changes);
        r = Outils.java(Map.of(), "-jar", jar.toString(), "--console", "--minecraft=" + dossier);
        assertEquals(3, r.code(), r.sortie() + r.erreurs());
        rapport = Files.readString(dossier.resolve("almevik-lanceur-erreur.txt"));
        assertTrue(rapport.contains("NoClassDefFoundError") && rapport.contains("Installation"), rapport);
    }
}
