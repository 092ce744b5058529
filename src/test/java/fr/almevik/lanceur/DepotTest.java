package fr.almevik.lanceur;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DepotTest {

    static final Depot.Progression MUETTE = new Depot.Progression() {
        @Override public void etape(String texte) {}
        @Override public void avancement(long recu, long total) {}
    };

    @Test
    void litLeManifeste() throws Exception {
        try (var site = new Outils.Site()) {
            byte[] mod = "mod".getBytes(StandardCharsets.UTF_8);
            site.depot(new byte[] { 1, 2 }, Map.of("un-1.0.jar", mod));
            var manifeste = new Depot(site.adresse() + "/").lire();
            assertEquals("21.1.1", manifeste.neoforge());
            assertEquals("neoforge-installer.jar", manifeste.installateur().fichier());
            var f = manifeste.mods().get(0);
            assertEquals(List.of("un-1.0", "un-1.0.jar", 3L, Outils.sha256(mod)),
                    List.of(f.nom(), f.fichier(), f.taille(), f.sha256()));
        }
    }

    @Test
    void refuseUnManifesteMalForme() throws Exception {
        try (var site = new Outils.Site()) {
            Map<String, String> casEtMessage = Map.of(
                    "{\"mods\": [{\"fichier\": \"a.jar\", \"taille\": \"douze\"}]}", "taille",
                    "{\"mods\": [{\"fichier\": \"../a.jar\"}]}", "nom de fichier interdit",
                    "{\"mods\": [{\"fichier\": \"a.jar\"", "position",
                    "{\"minecraft\": \"1.21.1\"}", "aucun mod");
            for (var cas : casEtMessage.entrySet()) {
                site.fichiers.put("/telecharger/depot.json", cas.getKey().getBytes(StandardCharsets.UTF_8));
                var erreur = assertThrows(IOException.class, () -> new Depot(site.adresse()).lire());
                assertTrue(erreur.getMessage().contains(cas.getValue()), erreur.getMessage());
            }
        }
    }

    @Test
    void reprendApresUneCoupure(@TempDir Path dossier) throws Exception {
        try (var site = new Outils.Site()) {
            byte[] mod = "un mod assez long pour etre coupe en deux".getBytes(StandardCharsets.UTF_8);
            site.depot(new byte[0], Map.of("long.jar", mod));
            var depot = new Depot(site.adresse());
            var fichier = depot.lire().mods().get(0);
            site.couperApres = 10;
            depot.telecharger(fichier, dossier.resolve("long.jar"), MUETTE);
            assertArrayEquals(mod, Files.readAllBytes(dossier.resolve("long.jar")));
            assertEquals(List.of("/telecharger/depot.json", "/telecharger/long.jar", "/telecharger/long.jar bytes=10-"),
                    site.requetes);
        }
    }

    @Test
    void rejetteUneEmpreinteIncorrecte(@TempDir Path dossier) throws Exception {
        try (var site = new Outils.Site()) {
            site.depot(new byte[0], Map.of("faux.jar", "annonce".getBytes(StandardCharsets.UTF_8)));
            site.fichiers.put("/telecharger/faux.jar", "servi!!".getBytes(StandardCharsets.UTF_8));
            var depot = new Depot(site.adresse());
            var erreur = assertThrows(Depot.Explicite.class,
                    () -> depot.telecharger(depot.lire().mods().get(0), dossier.resolve("faux.jar"), MUETTE));
            assertTrue(erreur.getMessage().contains("empreinte incorrecte"));
            try (var reste = Files.list(dossier)) {
                assertFalse(reste.findAny().isPresent());
            }
        }
    }
}
