package fr.almevik.lanceur;

/** Fait passer cette JVM pour un Java 8, puis démarre l'amorce comme {@code java -jar} le ferait. */
public final class VieuxJava {
    public static void main(String[] args) {
        System.setProperty("java.specification.version", "1.8");
        Amorce.main(args);
    }
}
