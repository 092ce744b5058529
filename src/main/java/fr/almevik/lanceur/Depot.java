package fr.almevik.lanceur;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;

/**
 * L'accès à {@code /telecharger/} : le manifeste {@code depot.json}, et le téléchargement d'un
 * fichier.
 *
 * <p>Tout part de l'adresse du site que le lanceur a reçue.</p>
 *
 * <p>Un fichier téléchargé est contrôlé sur sa taille et son SHA-256 avant d'être mis en place.</p>
 */
public final class Depot {

    /**
     * Une entrée du manifeste.
     *
     * <p>{@code miroir} est vide sauf si le manifeste en donne un, ou si l'empreinte figure dans
     * {@link #MIROIRS_CONNUS}.</p>
     */
    public record Fichier(String nom, String version, String licence,
                          String fichier, long taille, String sha256, String miroir) {
        /** Vrai si {@code chemin} est déjà exactement ce fichier (taille + SHA-256). */
        public boolean conforme(Path chemin) {
            try {
                // Size is compared first, so the hash is computed only for a file of the right
                // size.
                return Files.isRegularFile(chemin)
                        && Files.size(chemin) == taille
                        && Depot.empreinte(chemin).equalsIgnoreCase(sha256);
            } catch (IOException erreur) {
                return false;
            }
        }
    }

    /** Le contenu de {@code depot.json}. */
    public record Manifeste(String minecraft, String neoforge,
                            Fichier installateur, List<Fichier> mods) {}

    /** Reçoit l'avancement d'un téléchargement. */
    public interface Progression {
        void etape(String texte);
        /** {@code total} est {@literal <= 0} si on ne le connaît pas. */
        void avancement(long recu, long total);
    }

    private final String site;
    private final HttpClient client;

    public Depot(String site) {
        // Sans « / » final, pour pouvoir y accoler les chemins.
        this.site = site.replaceAll("/+$", "");
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                // Le proxy par défaut, celui du système si java.net.useSystemProxies est actif.
                .proxy(ProxySelector.getDefault())
                .build();
    }

    public String site() { return site; }

    /** Lit le manifeste. Une entrée mal formée fait échouer la lecture, avec un message qui nomme
     *  le problème. */
    public Manifeste lire() throws IOException, InterruptedException {
        HttpRequest requete = requete(site + "/telecharger/depot.json")
                .timeout(Duration.ofSeconds(20)).build();
        HttpResponse<String> reponse = client.send(requete, HttpResponse.BodyHandlers.ofString());
        // Redirects are followed by the client before this check, and any final status other than
        // 200 fails the read.
        if (reponse.statusCode() != 200) {
            throw new IOException("le site a repondu " + reponse.statusCode() + " pour depot.json");
        }
        Map<String, Object> racine = Json.objet(Json.lire(reponse.body()));

        List<Fichier> mods = new ArrayList<>();
        for (Object brut : Json.liste(racine.get("mods"))) {
            mods.add(fichier(Json.objet(brut)));
        }
        // A single malformed entry makes fichier throw, and the whole read fails with it.
        if (mods.isEmpty()) {
            // Un manifeste sans aucun mod est forcément un dépôt mal construit.
            throw new IOException("le manifeste ne contient aucun mod — le depot n'a probablement jamais ete construit");
        }

        Object installateur = racine.get("neoforge_installateur");
        // Anything other than an object under neoforge_installateur yields a null installer.
        // List.copyOf gives an unmodifiable list.
        return new Manifeste(
                Json.texte(racine, "minecraft"),
                Json.texte(racine, "neoforge"),
                (installateur instanceof Map) ? fichier(Json.objet(installateur)) : null,
                List.copyOf(mods));
    }

    /**
     * Vérifie qu'un nom publié par le site est vraiment un simple nom de fichier {@code .jar}, et
     * pas un chemin qui permettrait d'écrire ailleurs (séparateurs, {@code ..}, lecteur, fichier
     * caché, caractères de contrôle).
     *
     * @return le nom, sans espaces autour
     */
    static String nomSur(String nom) throws IOException {
        String brut = (nom == null) ? "" : nom.trim();
        // The checks apply to the trimmed name, while the error quotes the original. Names such as
        // "../a.jar", "C:a.jar", ".x.jar", "a..b.jar" and "a.zip" are refused.
        boolean acceptable = !brut.isEmpty()
                && !brut.contains("/") && !brut.contains("\\") && !brut.contains("..")
                && !brut.contains(":")                    // C:
                && !brut.startsWith(".")
                && brut.chars().noneMatch(c -> c < 0x20)
                && brut.toLowerCase(Locale.ROOT).endsWith(".jar");
        if (!acceptable) {
            throw new Explicite("le site publie un nom de fichier interdit : « " + nom
                    + " » — previens l'administrateur du serveur");
        }
        return brut;
    }

    private static Fichier fichier(Map<String, Object> objet) throws IOException {
        // The name is checked before any other field is read, so a bad name fails the whole
        // manifest.
        String sur = nomSur(Json.texte(objet, "fichier"));
        String sha256 = Json.texte(objet, "sha256");
        String miroir = Json.texte(objet, "miroir");
        if (miroir.isEmpty()) {
            // The lookup uses the lowercased hash, to match the lowercase keys of MIROIRS_CONNUS.
            miroir = MIROIRS_CONNUS.getOrDefault(sha256.toLowerCase(Locale.ROOT), "");
        }
        // Seul un miroir en HTTPS est accepté.
        if (!miroir.startsWith("https://")) {
            miroir = "";
        }
        return new Fichier(
                Json.texte(objet, "nom").isEmpty() ? Json.texte(objet, "fichier") : Json.texte(objet, "nom"),
                Json.texte(objet, "version"),
                Json.texte(objet, "licence"),
                sur,
                Json.nombre(objet, "taille"),
                Json.texte(objet, "sha256"),
                miroir);
    }

    /** Miroirs publics connus, par SHA-256, utilisés quand le manifeste n'en donne pas. */
    static final Map<String, String> MIROIRS_CONNUS = Map.of(
            "e9703737c7cc7786a6bc3a0ab1fb60571e5bfa2771e0407cd79fd9094efc392d",
            "https://cdn.modrinth.com/data/wxnA5ydI/versions/sspCStq6/nukacraft-1.21.1-1.19.10-alpha.jar");

    private static HttpRequest.Builder requete(String url) {
        // On annonce le programme dans l'en-tête User-Agent.
        return HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", "AlmeVik-Lanceur/1.1");
    }

    /** Le SHA-256 d'un fichier, en hexadécimal minuscule. */
    public static String empreinte(Path chemin) throws IOException {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream entree = Files.newInputStream(chemin)) {
                // The file is read through a 1 MiB buffer. HexFormat yields lowercase, and callers
                // compare with equalsIgnoreCase, so the case used in the manifest does not matter.
                byte[] tampon = new byte[1 << 20];
                int lus;
                while ((lus = entree.read(tampon)) > 0) {
                    sha.update(tampon, 0, lus);
                }
            }
            return HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException inatteignable) {
            // Java garantit SHA-256
            throw new IOException("SHA-256 indisponible sur ce Java", inatteignable);
        }
    }

    /**
     * Télécharge un fichier dans {@code destination}, et répond de son intégrité.
     *
     * <ul>
     *   <li>on n'écrit que dans {@code destination.part}, qui ne devient {@code destination}
     *       qu'après un SHA-256 conforme ;</li>
     *   <li>une coupure <em>reprend</em> à l'octet où elle s'est arrêtée (en-tête {@code Range}) ;
     *       un 416 fait repartir de zéro ;</li>
     *   <li>chaque source a {@value #ESSAIS} essais, espacés de {@value #PAUSE_MS} ms ;</li>
     *   <li>au-delà de {@value #INACTIVITE_MS} ms sans un octet, on abandonne l'essai ;</li>
     *   <li>plus de {@code taille} + 1 Mio reçus : le téléchargement est interrompu.</li>
     * </ul>
     *
     * <p>Le miroir, s'il y en a un, est essayé avant le site ; ce qu'il sert est vérifié par
     * <b>notre</b> SHA-256.</p>
     */
    public void telecharger(Fichier fichier, Path destination, Progression progres)
            throws IOException, InterruptedException {
        Files.createDirectories(destination.getParent());
        Path temporaire = destination.resolveSibling(destination.getFileName() + ".part");
        // Cleanup runs before the attempt. A .part younger than a day, such as this file's own
        // temporary, is kept and resumed.
        nettoyerLesParts(destination.getParent());
        // Le miroir d'abord, le site ensuite.
        List<String> sources = new ArrayList<>();
        if (!fichier.miroir().isEmpty()) {
            sources.add(fichier.miroir());
        }
        sources.add(site + "/telecharger/" + fichier.fichier());

        IOException derniere = null;
        for (String source : sources) {
            // The site URL always starts with site, so any other source counts as the mirror.
            boolean miroir = !source.startsWith(site);
            if (miroir) {
                progres.etape(fichier.nom() + " : depuis le miroir public, verifie par notre empreinte…");
            }
            // Each source gets ESSAIS attempts, with PAUSE_MS between them but none after the
            // last. Each attempt resumes from the bytes left in the .part.
            for (int essai = 1; essai <= ESSAIS; essai++) {
                // Explicite and SourceMorte extend IOException, so they must be caught before the
                // generic IOException branch.
                try {
                    // An Explicite from any source, including a hash mismatch or an oversized body
                    // from the mirror, ends the whole download without trying the site.
                    if (telechargerUneFois(fichier, source, destination, temporaire, progres)) {
                        return;
                    }
                } catch (Explicite explicite) {
                    // Erreur définitive : un nouvel essai n'y changerait rien.
                    throw explicite;
                } catch (SourceMorte morte) {
                    // Cette source refuse le fichier : on passe à la suivante.
                    derniere = morte;
                    break;
                } catch (IOException coupure) {
                    derniere = coupure;
                    if (essai < ESSAIS) {
                        progres.etape("Coupure pendant " + fichier.nom()
                                + " — nouvel essai " + (essai + 1) + "/" + ESSAIS
                                + " dans " + (PAUSE_MS / 1000) + " s, reprise ou on en etait…");
                        Thread.sleep(PAUSE_MS);
                    }
                }
            }
            if (miroir) {
                progres.etape("Le miroir n'a pas repondu : on passe par le site.");
            }
        }
        throw (derniere != null) ? derniere : new IOException(fichier.fichier() + " : echec sans cause connue");
    }

    /** Une tentative. {@code true} = le fichier est en place et il est bon. */
    private boolean telechargerUneFois(Fichier fichier, String source, Path destination, Path temporaire,
                                       Progression progres) throws IOException, InterruptedException {
        // With an unknown size (0 or less), any leftover .part is resumed, whatever its length.
        long deja = Files.isRegularFile(temporaire) ? Files.size(temporaire) : 0;
        if (fichier.taille() > 0 && deja >= fichier.taille()) {
            // Déjà complet ou trop long : on repart de zéro.
            Files.deleteIfExists(temporaire);
            deja = 0;
        }

        HttpRequest.Builder demande = requete(source).timeout(Duration.ofMinutes(15));
        if (deja > 0) {
            // The header asks for everything from byte N on. For example, 3 145 728 bytes held
            // gives bytes=3145728- and a "3 Mo" message (deja >> 20).
            demande.header("Range", "bytes=" + deja + "-");
        }
        HttpResponse<InputStream> reponse = client.send(demande.build(), HttpResponse.BodyHandlers.ofInputStream());

        boolean reprise;
        // Un 200 renvoie le fichier entier : on repart de zéro.
        if (reponse.statusCode() == 206 && deja > 0) {
            reprise = true;
        } else if (reponse.statusCode() == 200) {
            reprise = false;
            deja = 0;
        } else if (reponse.statusCode() == 416) {
            // Reprise refusée : la partie déjà reçue ne sert plus.
            if (reponse.body() != null) {
                // The body is closed so the connection is released before the next attempt.
                reponse.body().close();
            }
            Files.deleteIfExists(temporaire);
            throw new IOException(fichier.fichier() + " : reprise refusee, on recommence");
        } else {
            if (reponse.body() != null) {
                reponse.body().close();
            }
            // 4xx : source morte ; autre réponse : panne passagère.
            if (reponse.statusCode() >= 400 && reponse.statusCode() < 500) {
                throw new SourceMorte(source + " : reponse " + reponse.statusCode());
            }
            throw new IOException(fichier.fichier() + " : le site a repondu " + reponse.statusCode());
        }
        if (reprise) {
            progres.etape("Reprise de " + fichier.nom() + " a " + (deja >> 20) + " Mo…");
        }

        // An array lets the timer task, an inner class, see each update of the last-byte time
        // while the reference itself stays final.
        long[] dernierOctet = { System.currentTimeMillis() };
        long total = deja;
        boolean complet;
        // A resume appends to the .part. Otherwise the .part is truncated and rewritten from byte
        // zero.
        try (InputStream flux = reponse.body();
             OutputStream fichierSortie = reprise
                     ? Files.newOutputStream(temporaire, StandardOpenOption.APPEND)
                     : Files.newOutputStream(temporaire)) {

            // On surveille le silence depuis un minuteur, plutôt qu'entre deux lectures
            // Le minuteur coupe le flux, et la lecture ci-dessous échoue alors d'elle-même.
            Timer veilleur = new Timer("veilleur-" + fichier.fichier(), true);
            veilleur.schedule(new TimerTask() {
                @Override public void run() {
                    if (System.currentTimeMillis() - dernierOctet[0] > INACTIVITE_MS) {
                        try { flux.close(); } catch (IOException ignore) {
                            // déjà coupé
                        }
                    }
                }
            }, 1000, 1000);

            try {
                byte[] tampon = new byte[1 << 16];
                // On tolère 1 Mio de plus que la taille annoncée avant d'interrompre.
                long plafond = (fichier.taille() > 0) ? fichier.taille() + (1 << 20) : Long.MAX_VALUE;
                int lus;
                while ((lus = flux.read(tampon)) > 0) {
                    fichierSortie.write(tampon, 0, lus);
                    total += lus;
                    dernierOctet[0] = System.currentTimeMillis();
                    if (total > plafond) {
                        throw new Explicite(fichier.fichier() + " : le site envoie plus que la taille"
                                + " annoncee, telechargement interrompu");
                    }
                    progres.avancement(total, fichier.taille());
                }
                // With an unknown size, any normal end of stream counts as complete. A surplus
                // that stays within the cap is left for the hash check to reject.
                complet = (fichier.taille() <= 0) || total >= fichier.taille();
            } finally {
                // Cancelling in finally stops the timer thread on every exit path, including the
                // cap error.
                veilleur.cancel();
            }
        } catch (Explicite explicite) {
            throw explicite;
        } catch (IOException coupure) {
            // Silence trop long : c'est le minuteur qui a coupé le flux.
            if (System.currentTimeMillis() - dernierOctet[0] > INACTIVITE_MS) {
                throw new IOException(fichier.fichier()
                        + " : le site ne repond plus (rien recu pendant " + (INACTIVITE_MS / 1000) + " s)", coupure);
            }
            throw new IOException(fichier.fichier() + " : connexion coupee", coupure);
        }

        if (!complet) {
            // Le flux s'est terminé normalement, mais avant la taille annoncée.
            throw new IOException(fichier.fichier() + " : flux termine trop tot");
        }

        // Le verrou final : l'empreinte, à l'octet près.
        if (!empreinte(temporaire).equalsIgnoreCase(fichier.sha256())) {
            Files.deleteIfExists(temporaire);
            throw new Explicite(fichier.fichier() + " : empreinte incorrecte, fichier rejete");
        }
        // The move happens only after the hash matched, and REPLACE_EXISTING overwrites an older
        // copy.
        Files.move(temporaire, destination, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /**
     * These are 60 s of silence, 3 attempts per source and a 5 s pause. PAUSE_MS / 1000 gives the
     * "5 s" shown to the user.
     */
    static final long INACTIVITE_MS = 60_000;
    static final int ESSAIS = 3;
    static final long PAUSE_MS = 5_000;

    /** Une erreur définitive, qu'un nouvel essai ne corrigerait pas. */
    static final class Explicite extends IOException {
        private static final long serialVersionUID = 1L;
        Explicite(String message) { super(message); }
        Explicite(String message, Throwable t) { super(message, t); }
    }

    /** La source refuse le fichier (4xx) : inutile d'y réessayer. */
    static final class SourceMorte extends IOException {
        private static final long serialVersionUID = 1L;
        SourceMorte(String message) { super(message); }
    }

    /** Supprime les {@code .part} de plus d'un jour laissés par des téléchargements avortés. */
    private static void nettoyerLesParts(Path dossier) {
        try (Stream<Path> fichiers = Files.list(dossier)) {
            long seuil = System.currentTimeMillis() - java.util.concurrent.TimeUnit.DAYS.toMillis(1);
            for (Path fichier : fichiers.toList()) {
                // Only names ending in .part and last modified more than 24 h ago are deleted.
                // Other files in the folder are left alone.
                if (fichier.getFileName().toString().endsWith(".part")
                        && Files.getLastModifiedTime(fichier).toMillis() < seuil) {
                    Files.deleteIfExists(fichier);
                }
            }
        } catch (IOException ignore) {
            // Le nettoyage est facultatif.
        }
    }
}
