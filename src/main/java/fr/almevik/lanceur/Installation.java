package fr.almevik.lanceur;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import fr.almevik.lanceur.Depot.Fichier;
import fr.almevik.lanceur.Depot.Manifeste;

/**
 * Le dossier Minecraft de l'utilisateur : le dossier de jeu du profil, ses mods comparés au
 * manifeste, NeoForge, le profil inscrit dans {@code launcher_profiles.json}, et le lanceur
 * officiel qu'on ouvre à la fin.
 */
public final class Installation {

    /** Ce que l'installation raconte en travaillant. */
    public interface Journal {
        void etape(String texte);
        void dire(String texte);
        void trace(String texte);
    }

    /** La différence entre le dossier {@code mods/} et le manifeste. */
    public record Ecart(List<Fichier> aTelecharger, List<Path> aEcarter) {
        public boolean rienAFaire() {
            return aTelecharger.isEmpty() && aEcarter.isEmpty();
        }
    }

    /** Le nom du profil, et de son dossier de jeu sous la racine. */
    private static final String PROFIL = "AlmeVik";
    private static final String DOSSIER_PROFIL = "almevik";

    private final Path racine;

    /** Sur le dossier par défaut du lanceur officiel pour ce système. */
    public Installation() {
        this(racineParDefaut());
    }

    public Installation(Path racine) {
        this.racine = racine;
    }

    private static Path racineParDefaut() {
        String systeme = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String personnel = System.getProperty("user.home", "");
        String appdata = System.getenv("APPDATA");
        if (systeme.contains("win") && appdata != null) {
            return Path.of(appdata, ".minecraft");
        }
        if (systeme.contains("mac")) {
            return Path.of(personnel, "Library", "Application Support", "minecraft");
        }
        return Path.of(personnel, ".minecraft");
    }

    /** Le dossier de jeu du profil, à part de celui des autres profils. */
    public Path dossierJeu() {
        return racine.resolve(DOSSIER_PROFIL);
    }

    public Path mods() {
        return dossierJeu().resolve("mods");
    }

    /** Ce qui manque ou dévie dans {@code mods/}, et les {@code .jar} que le manifeste ne nomme pas. */
    public Ecart comparer(Manifeste manifeste) throws IOException {
        List<Fichier> aTelecharger = new ArrayList<>();
        Set<String> nommes = new HashSet<>();
        for (Fichier f : manifeste.mods()) {
            nommes.add(f.fichier());
            if (!f.conforme(mods().resolve(f.fichier()))) {
                aTelecharger.add(f);
            }
        }
        List<Path> aEcarter = new ArrayList<>();
        if (Files.isDirectory(mods())) {
            try (Stream<Path> fichiers = Files.list(mods())) {
                for (Path p : fichiers.sorted().toList()) {
                    String nom = p.getFileName().toString();
                    if (Files.isRegularFile(p) && nom.toLowerCase(Locale.ROOT).endsWith(".jar")
                            && !nommes.contains(nom)) {
                        aEcarter.add(p);
                    }
                }
            }
        }
        return new Ecart(aTelecharger, aEcarter);
    }

    /** Déplace ce mod dans {@code mods-ecartes/}, à côté de {@code mods/}. */
    public void ecarter(Path mod) throws IOException {
        Path ecartes = mods().resolveSibling("mods-ecartes");
        Files.createDirectories(ecartes);
        Files.move(mod, ecartes.resolve(mod.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Vrai si l'installateur de NeoForge a déjà laissé cette version sous {@code versions/}. */
    public boolean neoforgeInstalle(Manifeste manifeste) {
        String id = "neoforge-" + manifeste.neoforge();
        return Files.isRegularFile(racine.resolve("versions").resolve(id).resolve(id + ".json"));
    }

    /** Lance l'installateur de NeoForge avec ce Java-ci, sa sortie dans le journal. */
    public void installerNeoForge(Path installateur, Journal journal) throws IOException, InterruptedException {
        journal.etape("Installation de NeoForge…");
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        var pb = new ProcessBuilder(java.toString(), "-jar", installateur.toAbsolutePath().toString(),
                "--install-client", racine.toAbsolutePath().toString());
        pb.directory(installateur.toAbsolutePath().getParent().toFile());
        pb.redirectErrorStream(true);
        Process processus;
        try {
            processus = pb.start();
        } catch (IOException erreur) {
            throw new IOException("l'installateur de NeoForge n'a pas pu demarrer : " + erreur.getMessage(), erreur);
        }
        try (var sortie = new BufferedReader(new InputStreamReader(processus.getInputStream(),
                StandardCharsets.UTF_8))) {
            String ligne;
            while ((ligne = sortie.readLine()) != null) {
                journal.trace(ligne);
            }
        }
        int code = processus.waitFor();
        if (code != 0) {
            throw new IOException("l'installateur de NeoForge a echoue (code " + code + ")");
        }
    }

    /** La mémoire à donner au jeu, en Mo : la moitié de la RAM, entre 2 et 6 Go. */
    public static int memoireConseillee() {
        long ram = 0;
        if (ManagementFactory.getOperatingSystemMXBean()
                instanceof com.sun.management.OperatingSystemMXBean systeme) {
            ram = systeme.getTotalMemorySize() >> 20;
        }
        long moitie = ram / 2 / 512 * 512;
        return (int) Math.max(2048, Math.min(6144, moitie));
    }

    /** Inscrit ou met à jour le profil « AlmeVik », choisi d'office ; le reste du fichier est gardé. */
    public void ecrireProfil(Manifeste manifeste, int memoire, Journal journal) throws IOException {
        Path fichier = racine.resolve("launcher_profiles.json");
        Map<String, Object> contenu = Files.isRegularFile(fichier)
                ? Json.objet(Json.lire(Files.readString(fichier, StandardCharsets.UTF_8)))
                : new LinkedHashMap<>();
        if (!(contenu.get("profiles") instanceof Map)) {
            contenu.put("profiles", new LinkedHashMap<String, Object>());
        }
        Map<String, Object> profils = Json.objet(contenu.get("profiles"));
        Object existant = profils.get(DOSSIER_PROFIL);
        Map<String, Object> profil = (existant instanceof Map) ? Json.objet(existant) : new LinkedHashMap<>();
        String maintenant = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        profil.putIfAbsent("created", maintenant);
        profil.put("name", PROFIL);
        profil.put("type", "custom");
        profil.put("lastVersionId", "neoforge-" + manifeste.neoforge());
        profil.put("gameDir", dossierJeu().toAbsolutePath().toString());
        profil.put("javaArgs", "-Xmx" + memoire + "M");
        profil.put("lastUsed", maintenant);
        profils.put(DOSSIER_PROFIL, profil);
        Files.createDirectories(racine);
        Files.writeString(fichier, Json.ecrire(contenu), StandardCharsets.UTF_8);
        journal.dire("Profil « " + PROFIL + " » inscrit dans " + fichier + " (" + memoire + " Mo).");
    }

    /** Ouvre le lanceur officiel sur cette racine.
        @param fenetre la fenêtre du lanceur AlmeVik, qui reste ouverte pour la suite
        @return faux s'il n'est pas installé sur ce système */
    public boolean ouvrirLanceurOfficiel(java.awt.Frame fenetre) {
        for (String chemin : lanceursConnus()) {
            File lanceur = new File(chemin);
            if (!lanceur.canExecute()) {
                continue;
            }
            try {
                new ProcessBuilder(lanceur.getPath(), "--workDir", racine.toAbsolutePath().toString())
                        .inheritIO().start();
            } catch (IOException erreur) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** Les emplacements habituels du lanceur officiel, puis {@code minecraft-launcher} dans le PATH. */
    private static List<String> lanceursConnus() {
        List<String> liste = new ArrayList<>();
        for (String programmes : new String[] { System.getenv("ProgramFiles(x86)"), System.getenv("ProgramFiles") }) {
            if (programmes != null) {
                liste.add(programmes + "\\Minecraft Launcher\\MinecraftLauncher.exe");
            }
        }
        liste.add("/Applications/Minecraft.app/Contents/MacOS/launcher");
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dossier : path.split(File.pathSeparator)) {
                liste.add(new File(dossier, "minecraft-launcher").getPath());
            }
        }
        return liste;
    }
}
