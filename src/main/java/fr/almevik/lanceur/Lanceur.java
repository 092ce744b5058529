package fr.almevik.lanceur;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/** Lanceur AlmeVik. Lit le manifeste du site, aligne le dossier de jeu sur
    lui, inscrit un profil dans le lanceur Minecraft officiel puis ouvre ce
    dernier.

    Le site visé vient de la ressource {@code site.txt} du JAR ; vide ou
    absente, c'est le site par défaut, sauf {@code --site=URL}.

    {@code --console [--verifier]} remplace la fenêtre par du texte : même
    executer(), mêmes écarts, mêmes téléchargements. */
public final class Lanceur {

    private Lanceur() {}

    /** Version du lanceur lui-même. */
    public static final String VERSION = "1.1";

    private static final String SITE_DEFAUT = "http://localhost:8080";

    /* Racine imposée par --minecraft= ; null = emplacement par défaut
       d'Installation. */
    private static volatile java.nio.file.Path RACINE_FORCEE;

    /** Une installation neuve à chaque appel, sur la racine forcée s'il y en
        a une. */
    static Installation installation() {
        // RACINE_FORCEE is read on each call, so every call sees the root set in main.
        return RACINE_FORCEE == null ? new Installation() : new Installation(RACINE_FORCEE);
    }

    public static void main(String[] args) {
        var opts = java.util.List.of(args);

        /* --site= l'emporte sur le site inscrit dans le JAR, qui lui-même
           remplace le site par défaut. */
        String site = SITE_DEFAUT;
        java.nio.file.Path racine = null;
        for (String o : opts) {
            // A repeated flag keeps its last value, since each match overwrites the one before.
            if (o.startsWith("--site=")) site = o.substring("--site=".length());
            else if (o.startsWith("--minecraft=")) racine = java.nio.file.Path.of(o.substring("--minecraft=".length()));
        }
        // Set before any installation() call, so both console and window work under the forced
        // root.
        RACINE_FORCEE = racine;
        // A --site= equal to the default address cannot be told apart from no flag, so the
        // site.txt resource still replaces it in that case.
        if (site.equals(SITE_DEFAUT)) site = siteInscrit().orElse(SITE_DEFAUT);

        // A headless system cannot open a window, so text mode is forced even without --console.
        if (opts.contains("--console") || java.awt.GraphicsEnvironment.isHeadless()) {
            // enTexte returns 0 on success and 1 on failure, which becomes the process exit code.
            System.exit(enTexte(site, opts.contains("--verifier")));
            return;
        }

        // Unlike --site= and --minecraft=, the first --apercu= wins.
        String apercu = opts.stream()
                .filter(o -> o.startsWith("--apercu="))
                .map(o -> o.substring("--apercu=".length()))
                .findFirst().orElse(null);

        var finalSite = site;
        javax.swing.SwingUtilities.invokeLater(() -> {
            Fenetre w = new Fenetre(finalSite);
            w.setVisible(true);
            if (apercu != null) {
                try {
                    w.apercu(java.nio.file.Path.of(apercu));
                } catch (IOException e) {
                    System.err.println("aperçu impossible : " + e.getMessage());
                    System.exit(1);
                }
            }
        });
    }

    /** Le site inscrit dans la ressource site.txt du JAR, s'il y en a un. */
    private static Optional<String> siteInscrit() {
        try (var flux = Lanceur.class.getResourceAsStream("/site.txt")) {
            if (flux == null) return Optional.empty();
            // Trimmed so a trailing newline in site.txt does not end up in the URL.
            var s = new String(flux.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
            return s.isBlank() ? Optional.empty() : Optional.of(s);
        } catch (IOException e) {
            // An unreadable resource is treated like a missing one: the caller falls back to the
            // default site.
            return Optional.empty();
        }
    }

    // === Moteur ======================================================================
    // Tout passe par Rapport : la fenêtre affiche, la console écrit.
    // Rien ci-dessous ne sait qui l'écoute.

    /** Ce qui sort du moteur : la progression des téléchargements et le
        journal d'Installation. */
    interface Rapport extends Depot.Progression, Installation.Journal {}

    /** Vérifie, installe ce qui manque ou dévie, écrit le profil. Ne lance
        jamais le jeu : l'appelant décide.
        @throws IOException le site ne répond pas, le téléchargement est rompu,
                l'installateur de NeoForge manque ou échoue
        @throws InterruptedException le travail a été interrompu */
    static void executer(String site, boolean verifierSeulement, Rapport rapport)
            throws IOException, InterruptedException {
        var depot = new Depot(site);
        var installation = installation();

        rapport.etape("Consultation de " + depot.site() + "…");
        var manifeste = depot.lire();
        rapport.dire("Minecraft " + manifeste.minecraft() + " — NeoForge " + manifeste.neoforge()
                + " — " + manifeste.mods().size() + " mods.");
        rapport.dire("Dossier de jeu : " + installation.dossierJeu());

        // Both the gap and the NeoForge state are computed before the verify-only branch, so a
        // check reports exactly what a real run would do.
        var ecart = installation.comparer(manifeste);
        boolean neoforgeAFaire =
            !installation.neoforgeInstalle(manifeste);

        if (verifierSeulement) {
            if (ecart.rienAFaire() && !neoforgeAFaire) {
                rapport.etape("Tout est à jour.");
            } else {
                rapport.etape((neoforgeAFaire ? "NeoForge à installer ; " : "")
                    + ecart.aTelecharger().size() + " à télécharger, "
                    + ecart.aEcarter().size() + " à écarter.");
            }
            // Verify-only stops here, before any download, set-aside or profile write.
            return;
        }

        if (neoforgeAFaire) {
            if (manifeste.installateur() == null) {
                throw new IOException("NeoForge " + manifeste.neoforge()
                        + " manque, et le site ne propose pas d'installateur. Préviens l'administrateur du serveur.");
            }
            rapport.etape("Téléchargement de NeoForge " + manifeste.neoforge() + "…");
            var local = installation.dossierJeu()
                    .resolve("installateurs").resolve(manifeste.installateur().fichier());
            // An installer already present and conforming from an earlier run is reused, not
            // downloaded again.
            if (!manifeste.installateur().conforme(local)) {
                depot.telecharger(manifeste.installateur(), local, rapport);
            }
            // NeoForge is installed before the mods, so a failure here leaves the mods folder
            // untouched.
            installation.installerNeoForge(local, rapport);
        } else {
            rapport.dire("NeoForge " + manifeste.neoforge() + " déjà installé.");
        }

        // Does nothing if the folder already exists; needed before the first download writes into
        // it.
        java.nio.file.Files.createDirectories(installation.mods());
        // Counted from 1 for display, e.g. "Téléchargement 3/12".
        int i = 0;
        for (var f : ecart.aTelecharger()) {
            i++;
            rapport.etape("Téléchargement " + i + "/" + ecart.aTelecharger().size()
                    + " : " + f.nom() + " " + f.version());
            depot.telecharger(f, installation.mods().resolve(f.fichier()), rapport);
        }
        if (ecart.aTelecharger().isEmpty()) {
            rapport.dire("Les " + manifeste.mods().size() + " mods sont déjà à la bonne version.");
        }
        // Files are set aside only after every download succeeded; a failed download throws before
        // any mod is moved.
        for (var ecarte : ecart.aEcarter()) {
            installation.ecarter(ecarte);
            rapport.dire("Écarté (déplacé dans mods-ecartes/) : " + ecarte.getFileName());
        }

        // The profile is written last, so it only appears once NeoForge and the mods are in place.
        installation.ecrireProfil(manifeste, Installation.memoireConseillee(), rapport);
        rapport.etape("Prêt.");
    }

    // === Mode console =================================================================

    /** Remplace les caractères typographiques par des équivalents ASCII quand
        la console ne sait pas les encoder. */
    private static String lisible(String s) {
        // canEncode tests the whole line: if every character fits, the typographic characters are
        // kept.
        if (ENCODEUR == null || ENCODEUR.canEncode(s)) return s;
        // The forms with an inner space are replaced first, so "« AlmeVik »" becomes
        // "\"AlmeVik\"" rather than "\" AlmeVik \"".
        return s.replace("—", "-").replace("…", "...")
                .replace("« ", "\"").replace(" »", "\"")
                .replace("«", "\"").replace("»", "\"").replace("’", "'");
    }

    /** L'encodage de sortie de la console : {@code stdout.encoding}, sinon
        {@code native.encoding}, sinon celui par défaut ; null s'il est
        inconnu, et {@code lisible} ne remplace alors rien. */
    private static final java.nio.charset.CharsetEncoder ENCODEUR = encodeur();

    // Aspect natif du système ; à défaut, celui de Swing.
    static {
        // Runs when the class loads, before main, so the look and feel is set before any Swing
        // component is built.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ReflectiveOperationException | UnsupportedLookAndFeelException e) {
        }
    }

    private static java.nio.charset.CharsetEncoder encodeur() {
        try {
            // stdout.encoding first, then native.encoding; if both are absent, the default
            // charset.
            String nom = System.getProperty("stdout.encoding", System.getProperty("native.encoding"));
            return (nom == null ? java.nio.charset.Charset.defaultCharset()
                                : java.nio.charset.Charset.forName(nom)).newEncoder();
        } catch (RuntimeException e) {
            return null; // encodage inconnu : on n'adapte rien
        }
    }

    private static int enTexte(String site, boolean verifierSeulement) {
        var rapport = new Rapport() {
            // Starts empty so the first percentage is always printed.
            private String dernier = "";

            @Override public void etape(String s) { System.out.println(); System.out.println("  " + lisible(s)); }
            @Override public void dire(String s) { System.out.println("    " + lisible(s)); }
            @Override public void trace(String s) { System.out.println("      " + lisible(s)); }

            @Override public void avancement(long fait, long total) {
                // An unknown size (total of zero or less) prints no percentage at all.
                if (total <= 0) return;
                // Integer percent, e.g. 38 of 96 gives 3800 / 96 = 39, so "39%"; it is printed
                // only when this text changes.
                var pourcent = (fait * 100 / total) + "%";
                if (pourcent.equals(dernier)) return;
                dernier = pourcent;
                // \r returns to the start of the line to overwrite the previous percentage; the
                // trailing spaces clear any longer leftover.
                System.out.print("\r      " + pourcent + "   ");
                System.out.flush();
                // The line is closed only when complete, so the next message starts on a fresh
                // line.
                if (fait >= total) System.out.println();
            }
        };

        System.out.println();
        System.out.println(lisible("  AlmeVik — lanceur " + VERSION));
        try {
            executer(site, verifierSeulement, rapport);
            System.out.println();
            if (!verifierSeulement) {
                System.out.println(lisible("  Ouvre le lanceur Minecraft et choisis le profil « AlmeVik »."));
                System.out.println();
            }
            return 0;
        } catch (IOException | InterruptedException | RuntimeException e) {
            System.out.println();
            System.err.println(lisible("  Échec : " + expliquer(e, site)));
            System.err.println(lisible("    (" + e + ")"));
            System.err.println();
            return 1;
        }
    }

    /** Reconnaît les échecs dont la suite se devine au type de l'exception,
        et les traduit en consigne. Le message brut reste affiché à part. */
    static String expliquer(Throwable e, String site) {
        /* Les échecs rédigés d'avance l'emportent sur la devinette par type
           de cause — leur message est déjà la consigne. */
        for (var cause = e; cause != null; cause = cause.getCause()) {
            // A prepared message anywhere in the cause chain wins, at any depth.
            if (cause instanceof Depot.Explicite) return cause.getMessage();
        }
        // Au plus cinq niveaux de cause examinés.
        int profondeur = 0;
        // Five levels: the exception itself plus up to four causes.
        for (var cause = e; profondeur < 5 && cause != null; cause = cause.getCause(), profondeur++) {
            // HttpConnectTimeoutException is a subtype of HttpTimeoutException, so it must be
            // tested first to be reported as unreachable rather than slow.
            if (cause instanceof java.net.UnknownHostException
             || cause instanceof java.net.ConnectException
             || cause instanceof java.net.http.HttpConnectTimeoutException) {
                return "Impossible de joindre " + site
                        + ". Vérifie ta connexion ; si elle marche, le site est peut-être en maintenance.";
            }
            if (cause instanceof java.net.http.HttpTimeoutException) {
                return "Le site met trop longtemps à répondre. Réessaie dans un moment.";
            }
            if (cause instanceof javax.net.ssl.SSLException) {
                return "La connexion sécurisée au site a échoué (" + cause.getMessage()
                        + "). Vérifie l'heure de l'ordinateur, ou réessaie plus tard.";
            }
            // AccessDeniedException is itself a FileSystemException; other FileSystemExceptions
            // count only when their message contains "utilis".
            if (cause instanceof java.nio.file.AccessDeniedException
             || (cause instanceof java.nio.file.FileSystemException
                    && String.valueOf(cause.getMessage()).contains("utilis"))) {
                return "Un fichier est occupé ou protégé : " + cause.getMessage()
                        + ". Ferme Minecraft et le lanceur officiel, puis réessaie.";
            }
            if (cause instanceof java.io.EOFException
             || cause instanceof java.net.SocketException
             || "closed".equals(cause.getMessage())) {
                return "La connexion a été coupée pendant le téléchargement. Relance : ce qui est déjà bon ne sera pas retéléchargé.";
            }
        }
        // Jamais de « null » affiché : à défaut de message, le type de l'exception.
        var m = e.getMessage();
        // A message that is the literal text "null" is treated like a missing one.
        return (m == null || m.isBlank() || "null".equals(m)
                ? "erreur inattendue (" + e.getClass().getSimpleName() + ")" : m);
    }

    // === Interface ====================================================================

    private static final class Fenetre extends javax.swing.JFrame implements Rapport {

        private final String site;
        private final javax.swing.JLabel etat = new javax.swing.JLabel("Prêt à vérifier l'installation.");
        private final Pixel.Barre barre = new Pixel.Barre();
        private final javax.swing.JTextPane detail = new javax.swing.JTextPane();
        private final Pixel.Bouton action = new Pixel.Bouton("Installer et jouer", true,
                Pixel.touche('I'));
        private final Pixel.Bouton verifier = new Pixel.Bouton("Vérifier seulement", false,
                Pixel.touche('V'));
        private final javax.swing.text.SimpleAttributeSet styleEtape = new javax.swing.text.SimpleAttributeSet();
        private final javax.swing.text.SimpleAttributeSet styleDetail = new javax.swing.text.SimpleAttributeSet();

        Fenetre(String site) {
            super("AlmeVik — lanceur " + VERSION);
            this.site = site;
            // Toutes les tailles disponibles : le système choisit celle qui lui convient.
            var images = new java.util.ArrayList<java.awt.Image>();
            // Sizes missing from the JAR are skipped; with none at all, the platform's default
            // icon stays.
            for (var taille : new int[]{32, 64, 128}) {
                var url = Lanceur.class.getResource("/icone-" + taille + ".png");
                if (url != null) {
                    images.add(new javax.swing.ImageIcon(url).getImage());
                }
            }
            if (!images.isEmpty()) {
                setIconImages(images);
            }
            setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
            setMinimumSize(new java.awt.Dimension(680, 500));
            // The content is built before pack, so pack measures it.
            construireContenu();
            pack();
            // Après pack : le centrage mesure la taille réelle de la fenêtre.
            setLocationRelativeTo(null);
        }

        /** Police proportionnelle, la première disponible parmi Segoe UI,
            Noto Sans et DejaVu Sans ; Dialog sinon. */
        private static java.awt.Font police(int style, float taille) {
            var prefere = new String[]{"Segoe UI", "Noto Sans", "DejaVu Sans", "Dialog"};
            var disponibles = java.util.Set.of(java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames());
            for (var famille : prefere) {
                // Dialog is a logical font that Java always provides, so the loop returns at the
                // latest on it.
                if (disponibles.contains(famille) || famille.equals("Dialog")) {
                    return new java.awt.Font(famille, style, Math.round(taille));
                }
            }
            return new java.awt.Font("Dialog", style, Math.round(taille));
        }

        private void construireContenu() {
            var panneauRacine = new JPanel(new BorderLayout(0, 14)) {
                // Filet pointillé sous l'en-tête, à la hauteur mesurée dans paint().
                @Override
                protected void paintComponent(java.awt.Graphics g) {
                    super.paintComponent(g);
                    // enTeteBas is measured in the frame's paint before super.paint paints this
                    // panel, so it matches the current layout.
                    Pixel.filetPointille((java.awt.Graphics2D) g, 0, enTeteBas, getWidth());
                }
            };
            panneauRacine.setBackground(Pixel.FOND);
            panneauRacine.setBorder(javax.swing.BorderFactory.createEmptyBorder(16, 20, 16, 20));

            // === En-tête : marque à gauche, version et site à droite ========

            // L'image de marque si elle est dans le JAR ; sinon le nom dessiné
            // en texte pixel.
            var jaquette = new javax.swing.JLabel("AlmeVik") {
                @Override
                protected void paintComponent(java.awt.Graphics g) {
                    // With a brand image the normal label painting applies; otherwise the name is
                    // drawn as pixel text, centred vertically.
                    if (getIcon() != null) { super.paintComponent(g); return; }
                    Pixel.texte((java.awt.Graphics2D) g, "AlmeVik",
                            0, (getHeight() - Pixel.hauteur(4)) / 2, 4, Pixel.JAUNE);
                }
            };
            var marque = Lanceur.class.getResource("/marque.png");
            if (marque != null) {
                jaquette.setIcon(new javax.swing.ImageIcon(marque));
                jaquette.setText(""); // l'icône seule, sans le texte à côté
            } else {
                // The pixel text does not size the label, so its size is given here from the text
                // width at scale 4.
                jaquette.setPreferredSize(new java.awt.Dimension(Pixel.largeur("AlmeVik", 4), 40));
            }

            var version = etiquette("Lanceur " + VERSION, Pixel.TEXTE_FAIBLE);

            var lienSite = new javax.swing.JLabel(site);
            lienSite.setFont(police(java.awt.Font.PLAIN, 13));
            lienSite.setForeground(Pixel.BLEU_CLAIR);
            lienSite.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            lienSite.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            lienSite.setToolTipText("Ouvrir le site dans le navigateur");
            lienSite.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseClicked(java.awt.event.MouseEvent e) { ouvrir(site); }
            });

            var ensembleDroite = new javax.swing.JPanel();
            ensembleDroite.setOpaque(false);
            ensembleDroite.setLayout(new javax.swing.BoxLayout(ensembleDroite, javax.swing.BoxLayout.Y_AXIS));
            version.setAlignmentX(java.awt.Component.RIGHT_ALIGNMENT);
            lienSite.setAlignmentX(java.awt.Component.RIGHT_ALIGNMENT);
            ensembleDroite.add(javax.swing.Box.createVerticalGlue());
            ensembleDroite.add(version);
            ensembleDroite.add(javax.swing.Box.createVerticalStrut(6));
            ensembleDroite.add(lienSite);
            ensembleDroite.add(javax.swing.Box.createVerticalGlue());

            var enTete = new javax.swing.JPanel(new BorderLayout(16, 0));
            enTete.setOpaque(false);
            enTete.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 12, 0));
            enTete.add(jaquette, BorderLayout.WEST);
            enTete.add(ensembleDroite, BorderLayout.EAST);
            panneauRacine.add(enTete, BorderLayout.NORTH);

            // === Centre : état (fixe) au-dessus, journal seul (défilant) ====

            var coffretEtat = new Pixel.Panneau(Pixel.SURFACE);
            coffretEtat.setLayout(new javax.swing.BoxLayout(coffretEtat, javax.swing.BoxLayout.Y_AXIS));
            var titreEtat = etiquette("État");
            etat.setFont(police(java.awt.Font.PLAIN, 15));
            etat.setForeground(Pixel.TEXTE);
            etat.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 0, 10, 0));
            titreEtat.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
            etat.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
            barre.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
            // Caps the height so BoxLayout stretches the bar only in width.
            barre.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 16));
            coffretEtat.add(titreEtat);
            coffretEtat.add(etat);
            coffretEtat.add(barre);

            detail.setEditable(false);
            // Entrée va au bouton par défaut, même quand le journal a le focus.
            detail.getInputMap().put(javax.swing.KeyStroke.getKeyStroke("ENTER"), "none");
            detail.setOpaque(false);
            detail.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 13));
            detail.setForeground(Pixel.TEXTE_DOUX);
            detail.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 10, 8, 10));
            // Deux rôles, deux couleurs : les étapes en vert phosphore, les
            // détails et traces en gris doux.
            javax.swing.text.StyleConstants.setForeground(styleEtape, Pixel.PHOSPHORE);
            javax.swing.text.StyleConstants.setForeground(styleDetail, Pixel.TEXTE_DOUX);
            var scroll = new javax.swing.JScrollPane(detail);
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            scroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());
            scroll.getVerticalScrollBar().setUnitIncrement(16);

            // Seul le journal défile ; tout le reste reste sous les yeux.
            var coffretJournal = new Pixel.Panneau(Pixel.PHOSPHORE_SOMBRE);
            coffretJournal.setLayout(new BorderLayout(0, 6));
            coffretJournal.add(etiquette("Journal d'installation"), BorderLayout.NORTH);
            coffretJournal.add(scroll, BorderLayout.CENTER);

            var centre = new JPanel(new BorderLayout(0, 14));
            centre.setOpaque(false);
            centre.add(coffretEtat, BorderLayout.NORTH);
            centre.add(coffretJournal, BorderLayout.CENTER);
            panneauRacine.add(centre, BorderLayout.CENTER);

            // === Pied : l'action ; le serment, plus discret encore ==========

            var rangee = new javax.swing.JPanel();
            rangee.setOpaque(false);
            rangee.setLayout(new javax.swing.BoxLayout(rangee, javax.swing.BoxLayout.X_AXIS));
            rangee.add(javax.swing.Box.createHorizontalGlue());
            rangee.add(verifier);
            rangee.add(javax.swing.Box.createHorizontalStrut(10));
            rangee.add(action);

            var serment = new javax.swing.JLabel("Ce lanceur ne demande jamais de mot de passe : "
                    + "la connexion reste l'affaire du lanceur Minecraft officiel.");
            serment.setFont(police(java.awt.Font.PLAIN, 12));
            serment.setForeground(Pixel.TEXTE_FAIBLE);

            var pied = new JPanel(new BorderLayout(0, 8));
            pied.setOpaque(false);
            pied.add(rangee, BorderLayout.NORTH);
            pied.add(serment, BorderLayout.SOUTH);
            panneauRacine.add(pied, BorderLayout.SOUTH);

            action.setToolTipText("Installe ce qui manque, puis ouvre le lanceur Minecraft (Alt+I)");
            verifier.setToolTipText("Compare sans rien télécharger (Alt+V)");
            action.addActionListener(e -> lancer(false));
            verifier.addActionListener(e -> lancer(true));
            // Enter triggers the install button.
            getRootPane().setDefaultButton(action);
            setContentPane(panneauRacine);
        }

        /** Bas du filet à reporter sous l'en-tête ; mesuré à chaque paint,
            quand les coordonnées sont connues. */
        private int enTeteBas = 0;

        @Override
        public void paint(java.awt.Graphics g) {
            var c = getContentPane();
            // The cast below assumes the content pane uses a BorderLayout, as panneauRacine does.
            if (c instanceof javax.swing.JPanel panneau && panneau.getComponentCount() > 0) {
                var nord = ((java.awt.BorderLayout) panneau.getLayout())
                        .getLayoutComponent(java.awt.BorderLayout.NORTH);
                if (nord != null) {
                    // The dotted line sits 4 px above the header's bottom, inside its 12 px empty
                    // bottom border; e.g. y 16 and height 52 give 64.
                    enTeteBas = nord.getY() + nord.getHeight() - 4;
                }
            }
            super.paint(g);
        }

        private static javax.swing.JLabel etiquette(String texte) {
            return etiquette(texte, Pixel.JAUNE);
        }

        private static javax.swing.JLabel etiquette(String texte, java.awt.Color encre) {
            var l = new javax.swing.JLabel(texte) {
                @Override
                protected void paintComponent(java.awt.Graphics g) {
                    // Drawn at scale 2 from the top-left corner; the sizes set below match that
                    // scale.
                    Pixel.texte((java.awt.Graphics2D) g, getText(), 0, 0, 2, encre);
                }
            };
            l.setPreferredSize(new java.awt.Dimension(Pixel.largeur(texte, 2), Pixel.hauteur(2)));
            l.setMinimumSize(l.getPreferredSize());
            // Width may stretch, height stays that of one line of text at scale 2.
            l.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Pixel.hauteur(2)));
            return l;
        }

        private void lancer(boolean verifierSeulement) {
            // Both buttons stay disabled until the end-of-run task re-enables them, so two runs
            // never overlap.
            action.setEnabled(false);
            verifier.setEnabled(false);
            detail.setText("");
            barre.valeur(0);
            barre.indeterminee(true);
            etat.setForeground(Pixel.TEXTE);
            // executer blocks on the network, so it runs outside the EDT.
            new Thread(() -> {
                boolean succes = true;
                try {
                    executer(site, verifierSeulement, this);
                } catch (IOException | InterruptedException | RuntimeException e) {
                    succes = false;
                    var msg = expliquer(e, site);
                    // The message is built on the worker thread; only the label update goes
                    // through the EDT.
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        etat.setForeground(Pixel.ALERTE);
                        etat.setText("Échec : " + msg);
                    });
                    trace(String.valueOf(e));
                }
                var finalSucces = succes;
                javax.swing.SwingUtilities.invokeLater(() -> {
                    barre.indeterminee(false);
                    // 1000 is full scale, matching the per-mille values from avancement.
                    barre.valeur(finalSucces ? 1000 : 0);
                    if (finalSucces) {
                        etat.setForeground(Pixel.SUCCES);
                    }
                    action.setEnabled(true);
                    verifier.setEnabled(true);
                });
                // Runs on the worker thread, after the buttons are re-enabled, and only after a
                // successful install.
                if (finalSucces && !verifierSeulement) {
                    ouvrirJeu();
                }
            }, "installation").start();
        }

        private void ouvrirJeu() {
            if (!installation().ouvrirLanceurOfficiel(this)) {
                dire("Je n'ai pas trouvé le lanceur Minecraft sur cette machine.");
                dire("Ouvre-le toi-même : le profil « AlmeVik » y est déjà inscrit.");
            }
            // This text is shown even when the official launcher was not found.
            javax.swing.SwingUtilities.invokeLater(() ->
                etat.setText("Installation terminée — le profil « AlmeVik » est déjà choisi, clique sur Jouer."));
        }

        private static void ouvrir(String adresse) {
            try {
                if (java.awt.Desktop.isDesktopSupported()) {
                    // URI.create throws an IllegalArgumentException on a malformed address; the
                    // catch below absorbs it.
                    java.awt.Desktop.getDesktop().browse(URI.create(adresse));
                }
            } catch (IOException | RuntimeException ignore) {
                // Pas de navigateur disponible : l'URL reste affichée en clair.
            }
        }

        // Ces appels arrivent du thread de travail et touchent l'interface :
        // tout repasse par l'EDT, et rien ne touche au document hors de lui.

        @Override public void etape(String s) {
            javax.swing.SwingUtilities.invokeLater(() -> {
                etat.setForeground(Pixel.TEXTE);
                etat.setText(s);
                ajouter("> " + s, styleEtape);
            });
        }

        @Override public void dire(String s) {
            javax.swing.SwingUtilities.invokeLater(() -> ajouter("   " + s, styleDetail));
        }

        @Override public void trace(String s) {
            javax.swing.SwingUtilities.invokeLater(() -> ajouter("      " + s, styleDetail));
        }

        @Override public void avancement(long fait, long total) {
            if (total <= 0) {
                return;
            }
            // Per-mille, e.g. 38 of 96 gives 3800 / 96 = 395 for the bar.
            int valeur = (int) (fait * 1000 / total);
            javax.swing.SwingUtilities.invokeLater(() -> barre.valeur(valeur));
        }

        private void ajouter(String ligne, javax.swing.text.AttributeSet style) {
            try {
                var doc = detail.getStyledDocument();
                doc.insertString(doc.getLength(), ligne + "\n", style);
                // Moves the caret to the end so the view follows the last line.
                detail.setCaretPosition(doc.getLength());
            } catch (javax.swing.text.BadLocationException ignore) {
            }
        }

        // === Mode aperçu (développement visuel) ===========================
        // --apercu=FICHIER : données factices, capture du contenu de la
        // fenêtre en PNG, puis sortie. Aucun accès réseau.

        /** Remplit la fenêtre de données factices puis enregistre son contenu
            en PNG dans {@code fichier}. */
        void apercu(java.nio.file.Path fichier) throws IOException {
            // Each call queues an EDT task, and the EDT runs tasks in order, so these lines are in
            // the document before the capture below runs.
            etape("Téléchargement 3/12 : nukacraft 1.19.10-alpha…");
            dire("Minecraft 1.21.1 — NeoForge 21.1.249 — 12 mods.");
            dire("Dossier de jeu : C:\\Users\\toi\\AppData\\Roaming\\.minecraft\\fogencraft");
            dire("NeoForge 21.1.249 déjà installé.");
            trace("38,2 Mo sur 96,4 Mo");
            javax.swing.SwingUtilities.invokeLater(() -> {
                barre.valeur(400);
                // A fixed size makes the capture independent of the screen.
                setSize(780, 600);
                // Lays the content out at the new size so its width and height are set before the
                // image is created.
                validate();
                var contenu = getContentPane();
                var image = new java.awt.image.BufferedImage(contenu.getWidth(), contenu.getHeight(),
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                var g = image.createGraphics();
                contenu.paint(g); // le contenu seul, sans le cadre de la fenêtre
                g.dispose();
                try {
                    javax.imageio.ImageIO.write(image, "png", fichier.toFile());
                } catch (IOException e) {
                    System.err.println("aperçu impossible : " + e.getMessage());
                    System.exit(1);
                }
                System.exit(0);
            });
        }
    }
}
