package evnedor.android;

import evnedor.commons.core.enums.Parceiro;
import evnedor.commons.core.enums.Skin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "evnedor.android.escolacapitaldosaber";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appEscolaCapitalDoSaber";
  public static final int VERSION_CODE = 10545;
  public static final String VERSION_NAME = "2.26";
  public static final long APP_ESCOLA = 428L;
  public static final String APP_HASH = "XwcwSE9XRdx";
  public static final boolean LOAD_PERSONALIZADO = true;
  public static final long APP_AGRUPAMENTO = 0L;
  public static final Parceiro APP_PARCEIRO = Parceiro.NENHUM;
  public static final long FIREBASE_STORAGE = 9L;
  public static final Skin APP_SKIN = Skin.CLIP_ESCOLA;
}
