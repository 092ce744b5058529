package fr.almevik.lanceur;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * L'allure de la fenêtre : écran sombre, journal vert phosphore, titres jaunes en texte pixel,
 * panneaux, barre de progression et boutons dessinés dans le même esprit.
 */
public final class Pixel {

    private Pixel() {}

    public static final Color FOND = new Color(0x12, 0x14, 0x18);
    public static final Color SURFACE = new Color(0x1d, 0x21, 0x28);
    public static final Color TEXTE = new Color(0xe8, 0xe6, 0xdf);
    public static final Color TEXTE_DOUX = new Color(0xa9, 0xb1, 0xa8);
    public static final Color TEXTE_FAIBLE = new Color(0x6a, 0x72, 0x7a);
    public static final Color JAUNE = new Color(0xf4, 0xc4, 0x30);
    public static final Color BLEU_CLAIR = new Color(0x7f, 0xc8, 0xff);
    public static final Color PHOSPHORE = new Color(0x4c, 0xff, 0x7a);
    public static final Color PHOSPHORE_SOMBRE = new Color(0x0d, 0x1c, 0x12);
    public static final Color ALERTE = new Color(0xff, 0x5f, 0x56);
    public static final Color SUCCES = new Color(0x5c, 0xd6, 0x6b);

    // === Texte pixel ==================================================================
    // Le texte est écrit en petit, sans lissage, puis agrandi par pixels entiers.

    private static final Font POLICE = new Font(Font.DIALOG, Font.BOLD, 9);
    private static final FontMetrics MESURE;
    static {
        var g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        MESURE = g.getFontMetrics(POLICE);
        g.dispose();
    }

    /** Écrit {@code texte} depuis son coin haut-gauche, chaque pixel de la police en carré de
        {@code echelle} de côté. */
    public static void texte(Graphics2D g, String texte, int x, int y, int echelle, Color couleur) {
        int l = MESURE.stringWidth(texte);
        if (l <= 0) {
            return;
        }
        var petit = new BufferedImage(l, MESURE.getHeight(), BufferedImage.TYPE_INT_ARGB);
        var pg = petit.createGraphics();
        pg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        pg.setFont(POLICE);
        pg.setColor(couleur);
        pg.drawString(texte, 0, MESURE.getAscent());
        pg.dispose();
        var g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.drawImage(petit, x, y, l * echelle, petit.getHeight() * echelle, null);
        g2.dispose();
    }

    public static int largeur(String texte, int echelle) {
        return MESURE.stringWidth(texte) * echelle;
    }

    public static int hauteur(int echelle) {
        return MESURE.getHeight() * echelle;
    }

    /** Un filet horizontal en pointillé. */
    public static void filetPointille(Graphics2D g, int x, int y, int largeur) {
        g.setColor(TEXTE_FAIBLE);
        for (int i = 0; i < largeur; i += 6) {
            g.fillRect(x + i, y, 2, 2);
        }
    }

    /** Le code de touche de {@code lettre}, pour le raccourci Alt d'un bouton. */
    public static int touche(char lettre) {
        return KeyEvent.getExtendedKeyCodeForChar(lettre);
    }

    /** Un panneau qui peint sa boîte dans sa couleur, avec une marge intérieure. */
    public static class Panneau extends JPanel {
        private final Color couleur;

        public Panneau(Color couleur) {
            this.couleur = couleur;
            setOpaque(false);
            setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 14, 12, 14));
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(couleur);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(couleur.brighter());
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }

    /** Barre de progression en cases, en pour-mille ; indéterminée, un bloc va et vient. */
    public static class Barre extends JComponent {
        private int valeur;
        private int position;
        private final javax.swing.Timer animation = new javax.swing.Timer(60, e -> {
            position++;
            repaint();
        });

        public Barre() {
            setPreferredSize(new Dimension(200, 16));
        }

        /** {@code valeur} de 0 à 1000 ; une valeur connue arrête le va-et-vient. */
        public void valeur(int valeur) {
            this.valeur = Math.max(0, Math.min(1000, valeur));
            indeterminee(false);
        }

        public void indeterminee(boolean oui) {
            if (oui) {
                animation.start();
            } else {
                animation.stop();
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            int h = getHeight();
            g.setColor(FOND);
            g.fillRect(0, 0, getWidth(), h);
            g.setColor(TEXTE_FAIBLE);
            g.drawRect(0, 0, getWidth() - 1, h - 1);
            int cases = Math.max(1, (getWidth() - 4) / 8);
            g.setColor(PHOSPHORE);
            for (int i = 0; i < cases; i++) {
                boolean pleine = animation.isRunning()
                        ? Math.floorMod(i - position, cases + 6) < 6
                        : i < cases * valeur / 1000;
                if (pleine) {
                    g.fillRect(3 + i * 8, 3, 6, h - 6);
                }
            }
        }
    }

    /** Bouton au texte pixel ; le principal en jaune, les deux éteints pendant un travail. */
    public static class Bouton extends JButton {
        private final boolean principal;

        public Bouton(String texte, boolean principal, int touche) {
            super(texte);
            this.principal = principal;
            setMnemonic(touche);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            var taille = new Dimension(largeur(texte, 2) + 36, hauteur(2) + 18);
            setPreferredSize(taille);
            setMaximumSize(taille);
        }

        @Override
        protected void paintComponent(Graphics g) {
            var modele = getModel();
            Color fond = principal ? JAUNE : SURFACE;
            Color encre = principal ? FOND : TEXTE;
            if (!isEnabled()) {
                fond = SURFACE;
                encre = TEXTE_FAIBLE;
            } else if (modele.isPressed()) {
                fond = fond.darker();
            } else if (modele.isRollover()) {
                fond = fond.brighter();
            }
            g.setColor(fond);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(isFocusOwner() ? BLEU_CLAIR : TEXTE_FAIBLE);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            texte((Graphics2D) g, getText(), (getWidth() - largeur(getText(), 2)) / 2,
                    (getHeight() - hauteur(2)) / 2, 2, encre);
        }
    }
}
