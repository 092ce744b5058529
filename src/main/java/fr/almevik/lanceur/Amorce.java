package fr.almevik.lanceur;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Point d'entrée du lanceur. Elle ne fait qu'une chose : vérifier qu'on tourne sur un Java assez
 * récent, en chercher un autre si ce n'est pas le cas, puis <strong>passer la main à
 * {@link Lanceur}</strong> via une classe chargée <em>par nom</em>.
 *
 * <p>{@link Lanceur} utilise des API Java 17 ; si on la nommait ici, l'amorce risquerait de
 * s'éteindre avec un {@code UnsupportedClassVersionError} sur un Java trop vieux. On la charge donc
 * seulement une fois la version vérifiée.</p>
 */
public final class Amorce {

    /** Version majeure minimale de Java. */
    private static final int MINIMUM = 17;

    private Amorce() {}

    public static void main(String[] args) {
        try {
            demarrer(args);
        } catch (Throwable probleme) {
            // On explique ce qui s'est passé, puis on sort avec un code d'erreur.
            expliquer(probleme, args);
            // Exit code 3 marks a failed start and 2 a refusal; otherwise this JVM exits with the
            // relaunched JVM's code. Errors thrown inside Lanceur.main reach this catch wrapped by
            // Method.invoke in InvocationTargetException; expliquer reports their cause.
            System.exit(3);
        }
    }

    private static void demarrer(String[] args) throws Exception {
        // Préférer IPv4, sauf si la propriété est déjà fixée.
        if (System.getProperty("java.net.preferIPv4Stack") == null) {
            // These properties are read when networking first initialises in this JVM, so they are
            // set before Lanceur runs. A value given with -D on the command line is kept.
            System.setProperty("java.net.preferIPv4Stack", "true");
        }
        // Utiliser le proxy du système, sauf si la propriété est déjà fixée.
        if (System.getProperty("java.net.useSystemProxies") == null) {
            System.setProperty("java.net.useSystemProxies", "true");
        }

        // java.specification.version reads "1.8" on Java 8 and "17" or "21" later, and versionJava
        // maps both to the major number. A missing property gives "", which becomes 0 and counts
        // as too old.
        if (versionJava(System.getProperty("java.specification.version", "")) >= MINIMUM) {
            // Chargé par nom : la VM ne résout {@link Lanceur} qu'en arrivant ici, une fois la
            // version vérifiée.
            Class.forName("fr.almevik.lanceur.Lanceur")
                    .getMethod("main", String[].class)
                    .invoke(null, (Object) args);
            return;
        }

        // Ce Java est trop vieux. On va chercher un Java plus récent sur la machine.
        File java = chercherJavaRecent();
        if (java != null) {
            // relancer blocks until the second JVM exits. Only -1 (no jar, or a process that could
            // not start) falls through to the refusal.
            int code = relancer(java, args);
            if (code >= 0) {
                System.exit(code);
            }
            // Le relancement a échoué : on tombe sur le refus, qui indique quoi faire.
        }
        refuser(args);
        System.exit(2);
    }

    /** Relance le lanceur avec le {@code java} plus récent, et attend la fin.
     *  @return le code de sortie de cette seconde JVM, ou {@code -1} si elle n'a pas pu démarrer. */
    private static int relancer(File java, String[] args) {
        File jar = notreJar();
        if (jar == null) {
            return -1;
        }
        List<String> commande = new ArrayList<>();
        commande.add(java.getAbsolutePath());
        // The child runs this same jar from the top, so its own Amorce repeats the version check
        // with the new Java and sets useSystemProxies itself.
        commande.add("-Djava.net.preferIPv4Stack=true");
        commande.add("-jar");
        commande.add(jar.getAbsolutePath());
        // User arguments follow the jar path unchanged, so flags such as --console reach the
        // second JVM.
        commande.addAll(Arrays.asList(args));
        try {
            ProcessBuilder pb = new ProcessBuilder(commande);
            pb.directory(jar.getParentFile());
            // La seconde JVM partage les entrées et sorties de celle-ci.
            pb.inheritIO();
            Process seconde = pb.start();
            return seconde.waitFor();
        } catch (IOException erreur) {
            return -1;
        } catch (InterruptedException erreur) {
            // An interrupt while waiting restores the interrupt flag and returns 0, so demarrer
            // exits with 0 instead of showing the refusal.
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    /** Le fichier {@code .jar} d'où le lanceur a été chargé, ou {@code null}.
     *  On regarde d'abord la source du code, puis {@code java.class.path} s'il ne contient qu'un
     *  seul chemin. */
    private static File notreJar() {
        try {
            // The code source is a directory when classes run unpacked, hence the isFile check.
            // toURI turns escapes such as %20 back into characters.
            URL source = Amorce.class.getProtectionDomain().getCodeSource().getLocation();
            File fichier = new File(source.toURI());
            if (fichier.isFile()) {
                return fichier;
            }
        } catch (Exception ignore) {
            // On tente la propriété système ci-dessous
        }
        String chemin = System.getProperty("java.class.path", "");
        // A class path with several entries cannot tell which one is the launcher, so it is used
        // only when it holds exactly one.
        if (!chemin.isEmpty() && !chemin.contains(File.pathSeparator)) {
            File fichier = new File(chemin);
            if (fichier.isFile()) {
                return fichier.getAbsoluteFile();
            }
        }
        return null;
    }

    /** Si le démarrage a échoué, on affiche l'erreur sur la console, on l'enregistre dans un
     *  fichier, et on ouvre une boîte de dialogue. */
    private static void expliquer(Throwable probleme, String[] args) {
        if (probleme instanceof InvocationTargetException && probleme.getCause() != null) {
            probleme = probleme.getCause();
        }
        StringBuilder rapport = new StringBuilder();
        rapport.append("Le lanceur AlmeVik n'a pas pu demarrer.\n\n");
        rapport.append("Cause : ").append(probleme.getClass().getName());
        if (probleme.getMessage() != null) {
            rapport.append(" — ").append(probleme.getMessage());
        }
        rapport.append("\n");
        // Six lignes de pile suffisent.
        StackTraceElement[] plan = probleme.getStackTrace();
        // Only the first six frames are kept, and the causes of this error are not printed.
        for (int i = 0; i < plan.length && i < 6; i++) {
            rapport.append("    a ").append(plan[i]).append("\n");
        }
        rapport.append("\nJava   : ").append(System.getProperty("java.version"))
                .append(" (").append(System.getProperty("java.home")).append(")\n");
        File jar = notreJar();
        rapport.append("Jar    : ").append(jar == null ? "inconnu" : jar.getAbsolutePath()).append("\n");
        rapport.append("Args   : ").append(Arrays.asList(args)).append("\n");
        rapport.append("\nEnvoie ce texte a l'equipe du serveur (serveur.example).");
        String texte = rapport.toString();

        System.err.println(texte);

        // Une copie dans un fichier, la console n'étant pas toujours visible.
        try {
            // The report goes next to the jar, or into the current directory if the jar is
            // unknown. Each failure overwrites the previous report.
            File dossier = (jar == null) ? new File(".") : jar.getParentFile();
            File fichier = new File(dossier, "almevik-lanceur-erreur.txt");
            try (Writer sortie = new OutputStreamWriter(
                    new FileOutputStream(fichier), "UTF-8")) {
                sortie.write(texte);
            }
        } catch (Exception ignore) {}
        
        // Et une vraie fenêtre si on en a une
        if (Arrays.asList(args).contains("--console")) {
            // --console anywhere in the arguments skips the dialog; the console and file copies
            // are already written.
            return;
        }
        // Catching Throwable keeps a failing dialog from escaping before main calls
        // System.exit(3).
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                // Chargé par nom : Swing peut lui aussi manquer ou échouer.
                Class<?> swing = Class.forName("javax.swing.JOptionPane");
                swing.getMethod("showMessageDialog",
                        Component.class, Object.class, String.class, int.class)
                        .invoke(null, (Component) null, texte, "AlmeVik", 0 /* ERROR_MESSAGE */);
            }
        } catch (Throwable ignore) {
            // Le rapport est déjà sur la console et dans le fichier.
        }
    }

    /** Cherche un Java assez récent, dans cet ordre :
     *  1. {@code JAVA_HOME} ;
     *  2. les runtimes installés par le lanceur officiel (y compris sa version Microsoft Store) ;
     *  3. les dossiers du {@code PATH}.
     *  Retourne null si rien qui convienne n'est trouvé. */
    private static File chercherJavaRecent() {
        // Si JAVA_HOME pointe vers un Java assez récent, c'est exactement ce qu'on veut.
        String maison = System.getenv("JAVA_HOME");
        // An empty JAVA_HOME is skipped. Otherwise it must hold an executable and a release file
        // reporting Java 17 or later.
        if (maison != null && maison.length() > 0 && convient(new File(maison))) {
            return executable(new File(maison));
        }

        // Le dossier `runtime/` du lanceur de Mojang, sous chaque emplacement possible
        for (File base : basesRuntime()) {
            if (!base.isDirectory()) {
                continue;
            }
            // Chaque runtime connu, du plus récent au plus ancien, puis la base elle-même.
            for (String composant : new String[] { "java-runtime-epsilon", "java-runtime-delta",
                    "java-runtime-gamma-snapshot", "java-runtime-gamma", "java-runtime-beta", "java-runtime-alpha", null }) {
                // The null entry searches the base itself last, so runtimes under other folder
                // names are still found after the listed ones.
                File racine = (composant == null) ? base : new File(base, composant);
                // The first match in listFiles order wins, and that order is not specified.
                File trouve = descendre(racine, 6);
                if (trouve != null) {
                    return trouve;
                }
            }
        }

        // Enfin, le dossier parent de chaque entrée du PATH.
        String path = System.getenv("PATH");
        if (path != null) {
            // Each PATH entry is taken as a bin folder and its parent as the Java home, so
            // C:\jdk-21\bin gives C:\jdk-21. Empty or parentless entries have no parent and are
            // skipped.
            for (String dossier : path.split(File.pathSeparator)) {
                File bin = new File(dossier);
                File maisonSys = bin.getParentFile();
                if (maisonSys != null && convient(maisonSys)) {
                    return executable(maisonSys);
                }
            }
        }
        return null;
    }

    /** Les dossiers où le lanceur officiel peut installer son Java, selon le système. */
    private static List<File> basesRuntime() {
        List<File> liste = new ArrayList<>();
        // Paths for every system are listed whatever the platform, and chercherJavaRecent skips
        // those that are not directories.
        String local = System.getenv("LOCALAPPDATA");
        if (local != null) {
            // Le lanceur installé depuis le Microsoft Store.
            liste.add(new File(local, "Packages/Microsoft.4297127D64EC6_8wekyb3d8bbwe"
                    + "/LocalCache/Local/runtime".replace('/', File.separatorChar)));
        }
        String roaming = System.getenv("APPDATA");
        if (roaming != null) {
            liste.add(new File(roaming, ".minecraft" + File.separator + "runtime"));
        }
        // With no user.home, the two paths below become relative to the current directory.
        String personnel = System.getProperty("user.home", "");
        liste.add(new File(personnel, ".minecraft" + File.separator + "runtime"));
        liste.add(new File(personnel, "Library" + File.separator + "Application Support"
                + File.separator + "minecraft" + File.separator + "runtime"));
        return liste;
    }

    /** Descend à travers les sous-dossiers (comme {@code windows-x64}) jusqu'à tomber sur une
     *  installation Java qui convient, sans dépasser {@code profondeur} niveaux. */
    private static File descendre(File dossier, int profondeur) {
        if (!dossier.isDirectory()) {
            return null;
        }
        // Each level is tested before going deeper, so the shallowest suitable Java along a branch
        // is returned.
        if (convient(dossier)) {
            return executable(dossier);
        }
        if (profondeur <= 0) {
            return null;
        }
        File[] enfants = dossier.listFiles();
        // listFiles returns null on an I/O error or a denied listing, and that branch is then
        // given up.
        if (enfants == null) {
            return null;
        }
        for (File enfant : enfants) {
            if (enfant.isDirectory()) {
                File trouve = descendre(enfant, profondeur - 1);
                if (trouve != null) {
                    return trouve;
                }
            }
        }
        return null;
    }

    /** Vrai si cette installation Java a un exécutable <em>et</em> une version assez récente. */
    private static boolean convient(File maison) {
        if (executable(maison) == null) {
            return false;
        }
        // Without a release file the installation is rejected, even when its executable exists.
        File release = new File(maison, "release");
        if (!release.isFile()) {
            return false;
        }
        try {
            // Only the first JAVA_VERSION line counts. For example, JAVA_VERSION="17.0.11" becomes
            // 17.0.11, then 17.
            for (String ligne : lire(release)) {
                if (ligne.startsWith("JAVA_VERSION=")) {
                    return versionJava(ligne.substring("JAVA_VERSION=".length()).replace("\"", "").trim()) >= MINIMUM;
                }
            }
        } catch (IOException erreur) {
            return false;
        }
        return false;
    }

    private static List<String> lire(File fichier) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(fichier), "UTF-8"))) {
            List<String> lignes = new ArrayList<>();
            String ligne;
            while ((ligne = reader.readLine()) != null) {
                lignes.add(ligne);
            }
            return lignes;
        }
    }

    /** L'exécutable de ce Java, ou {@code null} s'il n'a rien d'exécutable. On préfère
     *  {@code javaw.exe} sous Windows pour ne pas ouvrir une fenêtre noire au démarrage. */
    private static File executable(File maison) {
        File bin = new File(maison, "bin");
        // A backslash separator marks Windows.
        String[] candidats = (File.separatorChar == '\\')
                ? new String[] { "javaw.exe", "java.exe" }
                : new String[] { "java" };
        for (String nom : candidats) {
            File java = new File(bin, nom);
            if (java.isFile()) {
                return java;
            }
        }
        return null;
    }

    /** {@code "17.0.11"}, {@code "21"}, {@code "1.8.0_402"} → le numéro majeur. */
    private static int versionJava(String version) {
        // "1.8.0_402" loses "1." to give "8.0_402", is cut at the dot to "8" and gives 8.
        // "17.0.11" gives 17, and "21-ea" has no dot and keeps its leading digits, giving 21.
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        int point = version.indexOf('.');
        if (point > 0) {
            version = version.substring(0, point);
        }
        int i = 0;
        while (i < version.length() && Character.isDigit(version.charAt(i))) {
            i++;
        }
        // A version with no leading digit, an empty string included, gives 0, which is always too
        // old.
        if (i == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(version.substring(0, i));
        } catch (NumberFormatException absurde) {
            return 0;
        }
    }

    /** On n'a rien trouvé de mieux. On explique. */
    private static void refuser(String[] args) {
        String titre = "AlmeVik";
        String corps = "AlmeVik a besoin de Java 17 ou plus recent, et il\n"
                + "n'y en a aucun sur cet ordinateur.\n\n"
                + "Le plus simple : lance Minecraft une fois avec le lanceur\n"
                + "officiel. Il installe son propre Java, et AlmeVik saura le\n"
                + "retrouver tout seul au prochain demarrage.\n\n"
                + "Sinon : https://adoptium.net";

        System.err.println();
        for (String ligne : corps.split("\n")) {
            System.err.println("  " + ligne);
        }
        System.err.println();

        // As in expliquer, --console or a headless system leaves only the console text.
        if (Arrays.asList(args).contains("--console")) {
            return;
        }
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                Class<?> swing = Class.forName("javax.swing.JOptionPane");
                swing.getMethod("showMessageDialog",
                        Component.class, Object.class, String.class, int.class)
                        .invoke(null, (Component) null, corps, titre, 0 /* ERROR_MESSAGE */);
            } catch (Throwable ignore) {
                // Le message est déjà sur la console.
            }
        }
    }
}
