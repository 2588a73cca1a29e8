/*
 * Lists skins, each optionally pointing at a parent skin it is based on, with CLIP_ESCOLA and
 * CLIP_CAMPUS as the parentless roots. getBase returns the parent, or the skin itself when there
 * is none. isEvneDor follows the parent chain, and get maps an int to a constant by position.
 */
package evnedor.commons.core.enums;

public enum Skin {
    /**
     * Both roots are declared before any child, because a constant's constructor arguments can
     * only name constants declared earlier.
     */
    CLIP_ESCOLA,
    CLIP_CAMPUS,
    REDE_ICM(CLIP_ESCOLA),
    RED_BALLOON(CLIP_ESCOLA),
    CLIP_ESCOLA_TESTER(CLIP_ESCOLA),
    CLIP_CAMPUS_TESTER (CLIP_CAMPUS),
    TEDDY_BEAR(CLIP_ESCOLA),
    MATHEMA (CLIP_ESCOLA),
    CNA (CLIP_ESCOLA),
    MERCES (CLIP_ESCOLA),
    CAMINHO_DO_SABER(CLIP_ESCOLA),
    SERVITA (CLIP_ESCOLA),
    SINGULAR(CLIP_ESCOLA),
    REDE_SALVATORIANA(CLIP_ESCOLA),
    THE_JOY_SCHOOL(CLIP_ESCOLA),
    ESCOLA_TECNICA_GERACAO(CLIP_CAMPUS),
    UNISOCIESC(CLIP_ESCOLA),
    LANGUAGE_IN_LIFE(CLIP_ESCOLA),
    REDE_ADVENTISTA_SC(CLIP_ESCOLA),
    REDE_BAGOZZI(CLIP_ESCOLA),
    COLEGIO_ANTARES(CLIP_ESCOLA),
    REDE_SALESIANA_BRASIL(CLIP_ESCOLA),
    REDE_CONHECER_EDUCACIONAL(CLIP_ESCOLA),
    COLEGIO_MAXX(CLIP_ESCOLA),
    ESCOLA_ONE_WAY(CLIP_ESCOLA),
    GET_WISE(CLIP_ESCOLA),
    COLEGIO_SOPHOS(CLIP_ESCOLA),
    CLIP_ESCOLA_BETA(CLIP_ESCOLA),
    CLIP_CAMPUS_BETA (CLIP_CAMPUS),
    CLIP_ESCOLA_RC(CLIP_ESCOLA),
    CLIP_CAMPUS_RC (CLIP_CAMPUS),
    REDE_PASTOR_DOHMS(CLIP_ESCOLA),
    REDE_VISAO(CLIP_ESCOLA),
    COLEGIO_TABLEAU(CLIP_ESCOLA),
    REDE_APER(CLIP_ESCOLA),
    ESCOLA_ANGLO(CLIP_ESCOLA),
    COLEGIO_CEIM(CLIP_ESCOLA),
    COLEGIO_MARTHA_FALCAO(CLIP_ESCOLA),
    ACELERAPAY (CLIP_ESCOLA),
    ESCOLA_CUBO_MAGICO (CLIP_ESCOLA),
    REDE_INTELLECTUS (CLIP_ESCOLA),
    COLEGIO_ELCANA (CLIP_ESCOLA),
    ;
    private final Skin parent;
    Skin() {
        this(null);
    }
    Skin(Skin parent) {
        this.parent = parent;
    }
    public Skin getParent() {
        return parent;
    }
    public Skin getBase() {
        return parent != null ? parent : this;
    }
    public boolean isEvneDor() {
       // REDE_ICM has parent CLIP_ESCOLA, so it returns true. CLIP_CAMPUS_TESTER leads to
       // CLIP_CAMPUS, which is not CLIP_ESCOLA, so it returns false.
       return parent != null ? parent.isEvneDor() : this == CLIP_ESCOLA;
    }
    /**
     * Ids are ordinals, so 0 is CLIP_ESCOLA and 2 is REDE_ICM, and inserting or reordering
     * constants shifts every later id. Negative or too-large ids return null.
     */
    public static Skin get(int id) {
        for (Skin product : values()) {
            if (id == product.ordinal()) {
                return product;
            }
        }
        return null;
    }
}
