/*
 * Drives the launcher's Swing window with java.awt.Robot through the keyboard, as a player would,
 * and runs only when DISPLAY is set and non-empty. ouvrir starts the window in this JVM and stores
 * its frame in fenetre. touches sends keys, and attendreEtat polls the window's labels for a
 * state. fermer disposes the frame after each test. The PNG test instead runs the built jar in
 * another JVM.
 */
package fr.almevik.lanceur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/** La fenêtre, sous un écran (Xvfb ici), menée au clavier comme par un joueur. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class FenetreTest {

    /**
     * Stays null until ouvrir finds the window. JUnit's default lifecycle gives each test a new
     * instance, so no frame carries over from one test to the next.
     */
    private Frame fenetre;

    /** Ouvre la fenêtre comme le fait l'amorce, et met le focus dans le journal. */
    private void ouvrir(String site, Path mc) throws Exception {
        Lanceur.main(new String[] { "--site=" + site, "--minecraft=" + mc });
        // The frame is searched for after main, up to 100 times 100 ms apart (about 10 s). If no
        // showing frame titled AlmeVik… appears, fenetre stays null and the search on the next
        // line fails.
        for (int i = 0; i < 100 && fenetre == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f.getTitle().startsWith("AlmeVik")) fenetre = f;
            }
        }
        // The first text pane found depth-first is taken as the log.
        var journal = (JTextPane) composants(fenetre, JTextPane.class).get(0);
        var robot = new Robot();
        robot.waitForIdle();
        var coin = journal.getLocationOnScreen();
        // A click 20 px right of and 10 px below the pane's top-left corner gives it focus, so the
        // key events from touches reach this window.
        robot.mouseMove(coin.x + 20, coin.y + 10);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /**
     * Searches c's descendants depth-first, not c itself. A matching container is both added and
     * searched, and parents come before their children.
     */
    private static List<Component> composants(Container c, Class<?> type) {
        var trouves = new ArrayList<Component>();
        for (Component enfant : c.getComponents()) {
            if (type.isInstance(enfant)) trouves.add(enfant);
            if (enfant instanceof Container sous) trouves.addAll(composants(sous, type));
        }
        return trouves;
    }

    private static void touches(int... codes) throws Exception {
        var robot = new Robot();
        for (int code : codes) robot.keyPress(code);
        // Keys are released in reverse order, so VK_ALT, VK_V gives Alt down, V down, V up, Alt
        // up, a held chord.
        for (int i = codes.length - 1; i >= 0; i--) robot.keyRelease(codes[i]);
        robot.waitForIdle();
    }

    /** Attend qu'une étiquette de la fenêtre commence par {@code debut}. */
    private void attendreEtat(String debut) throws Exception {
        for (int i = 0; i < 300; i++) {
            var textes = new ArrayList<String>();
            // Labels are read on the event dispatch thread through invokeAndWait. The loop makes
            // 300 tries 100 ms apart, about 30 s.
            EventQueue.invokeAndWait(() -> composants(fenetre, JLabel.class)
                    .forEach(l -> textes.add(((JLabel) l).getText())));
            if (textes.stream().anyMatch(t -> t.startsWith(debut))) return;
            Thread.sleep(100);
        }
        throw new AssertionError("état jamais atteint : " + debut);
    }

    @AfterEach
    void fermer() {
        if (fenetre != null) fenetre.dispose();
    }

    @Test
    void verifierSeulementAuClavier(@TempDir Path dossier) throws Exception {
        Path mc = LanceurTest.minecraft(dossier);
        try (var site = LanceurTest.site(dossier, Outils.INSTALLE)) {
            ouvrir(site.adresse(), mc);
            touches(KeyEvent.VK_ALT, KeyEvent.VK_V);
            // Alt+V only reports what to do. The extra egare.jar stays in place and no versions
            // folder appears, so the installer did not run.
            attendreEtat("NeoForge à installer ; 2 à télécharger, 1 à écarter.");
            assertTrue(Files.exists(mc.resolve("almevik/mods/egare.jar")));
            assertFalse(Files.exists(mc.resolve("versions")));
        }
    }

    @Test
    void installerEtJouerParEntree(@TempDir Path dossier) throws Exception {
        Path mc = LanceurTest.minecraft(dossier);
        try (var site = LanceurTest.site(dossier, Outils.INSTALLE)) {
            ouvrir(site.adresse(), mc);
            // Enter alone runs the install. The extra mod is moved to mods-ecartes and the AlmeVik
            // profile is written.
            touches(KeyEvent.VK_ENTER);
            attendreEtat("Installation terminée");
            assertTrue(Files.isRegularFile(mc.resolve("almevik/mods/boussole.jar")));
            assertTrue(Files.isRegularFile(mc.resolve("almevik/mods-ecartes/egare.jar")));
            assertTrue(Files.readString(mc.resolve("launcher_profiles.json")).contains("\"AlmeVik\""));
        }
    }

    @Test
    void apercuEnPng(@TempDir Path dossier) throws Exception {
        Path png = dossier.resolve("apercu.png");
        var r = Outils.java(Map.of(), "-jar", Outils.JAR.toString(), "--apercu=" + png);
        assertEquals(0, r.code(), r.sortie() + r.erreurs());
        var image = javax.imageio.ImageIO.read(png.toFile());
        // --apercu must exit 0 and write a 780 by 600 image.
        assertEquals(List.of(780, 600), List.of(image.getWidth(), image.getHeight()));
    }
}
